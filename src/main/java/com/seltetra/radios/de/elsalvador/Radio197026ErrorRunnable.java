/*
 * When run, removes the owner's dialog 3, then shows a long unable_to_get_track_info toast.
 */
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
        // The owner doubles as the toast's Context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
