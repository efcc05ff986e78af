/*
 * Binder that holds its service only through a WeakReference, so readers must handle get()
 * returning null once collected.
 */
package com.seltetra.radios.de.elsalvador;
import android.os.Binder;
import java.lang.ref.WeakReference;
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;
    public ServiceBinder(T service) { this.serviceReference = new WeakReference<T>(service); }
}
