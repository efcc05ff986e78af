/*
 * When run, removes dialog 3 from the activity and shows the unable_to_get_track_info message in a
 * long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197029ErrorRunnable
    implements Runnable
{

    final Radio197029 radio;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio197029ErrorRunnable(Radio197029 radio)
    {
        this.radio = radio;
    }
}
