package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197100ErrorRunnable implements Runnable {
    final Radio197100 owner;

    Radio197100ErrorRunnable(Radio197100 owner) {
        this.owner = owner;
    }

    /**
     * The getting-track-info dialog is removed before the toast, whichever path failed.
     */
    @Override
    public final void run() {
        owner.removeDialog(Radio197100.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
