/*
 * Abstract content-provider base holding a per-thread transaction flag for subclasses.
 */
package com.seltetra.radios.de.elsalvador;

import android.content.ContentProvider;

abstract public class SQLiteContentProvider extends ContentProvider {

    /**
     * Per-thread flag
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
