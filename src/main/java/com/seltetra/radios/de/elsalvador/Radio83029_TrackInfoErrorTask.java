package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

/** A runnable that runs when track info could not be fetched */
final class Radio83029_TrackInfoErrorTask implements Runnable {

    final Radio83029 activity;

    Radio83029_TrackInfoErrorTask(Radio83029 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and only shows a toast; no track info dialog follows.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
