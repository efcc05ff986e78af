package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and leaves every track field as it was.
 */
final class Radio197097ErrorRunnable implements Runnable {
    final Radio197097 activity;

    Radio197097ErrorRunnable(Radio197097 radio197097) {
        this.activity = radio197097;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
