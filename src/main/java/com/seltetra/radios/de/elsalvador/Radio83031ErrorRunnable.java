package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83031ErrorRunnable implements Runnable
{
    final Radio83031 radio;

    Radio83031ErrorRunnable(Radio83031 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
