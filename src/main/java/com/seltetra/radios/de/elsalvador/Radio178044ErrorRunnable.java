/*
 * Dismisses dialog 3 on the owning Radio178044, then shows a long toast saying track info could
 * not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio178044ErrorRunnable implements Runnable
{
    /**
     * Serves as both the dialog owner and the toast's context.
     */
    final Radio178044 outer;
    
    Radio178044ErrorRunnable(final Radio178044 outer) {
        super();
        this.outer = outer;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
