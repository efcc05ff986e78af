/*
 * Runnable that, when run, removes dialog 3 from the given Radio83035 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83035TrackInfoErrorRunnable implements Runnable
{
    final Radio83035 outer;

    Radio83035TrackInfoErrorRunnable(Radio83035 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
