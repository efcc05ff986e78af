/*
 * Runnable that removes dialog 3 from the given Radio249192 activity, then shows the
 * unable_to_get_track_info string as a long toast, with that activity as the toast's context.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio249192ErrorRunnable implements Runnable {

        final private Radio249192 radio;

        Radio249192ErrorRunnable(Radio249192 radio)
        {
                super();
                this.radio = radio;
                
        }
        
        @Override
        final public void run()
        {
                radio.removeDialog(3);
                Toast.makeText(radio, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
        }


}
