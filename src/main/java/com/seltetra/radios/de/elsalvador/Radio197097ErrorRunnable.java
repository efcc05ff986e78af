package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/**
 * Failure path: closes the getting-track-info dialog and leaves every track field as it was.
 */
final class Radio197097ErrorRunnable implements Runnable {
    final Radio197097 activity;

    Radio197097ErrorRunnable(Radio197097 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Radio197097.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
