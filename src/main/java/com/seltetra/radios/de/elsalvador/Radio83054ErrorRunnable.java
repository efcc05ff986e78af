package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83054ErrorRunnable
implements Runnable
{

    Radio83054ErrorRunnable(Radio83054 radio)
    {
        super();
        outer = radio;
    }

final Radio83054 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first, as in the other
        // callbacks.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
