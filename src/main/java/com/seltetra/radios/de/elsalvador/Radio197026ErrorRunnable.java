package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197026ErrorRunnable implements Runnable {

    final Radio197026 owner;

    Radio197026ErrorRunnable(Radio197026 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
