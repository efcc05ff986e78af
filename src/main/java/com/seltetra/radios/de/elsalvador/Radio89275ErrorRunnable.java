/*
 * Removes dialog 3 from outer and then shows a long toast with the unable_to_get_track_info text;
 * both steps touch views, so it has to run on the UI thread.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89275ErrorRunnable implements Runnable {
    final Radio89275 outer;

    Radio89275ErrorRunnable(final Radio89275 outer) {
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
