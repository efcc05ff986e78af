/*
 * When run, removes the screen's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197025ErrorRunnable implements Runnable {
    /**
     * The screen is also the toast's Context.
     */
    final Radio197025 radio;

    Radio197025ErrorRunnable(Radio197025 radio)
    {
    	this.radio = radio;    	
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
        // Dialog 3 is removed before the toast is shown.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
