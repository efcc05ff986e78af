/*
 * A Runnable that removes dialog 3 of the given Radio83028 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    private final Radio83028 radio;

    TrackInfoErrorRunnable(Radio83028 radio)
    {

        super();

        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        Toast.makeText (radio
                , R.string.unable_to_get_track_info
                , Toast.LENGTH_LONG).show();

    }
}
