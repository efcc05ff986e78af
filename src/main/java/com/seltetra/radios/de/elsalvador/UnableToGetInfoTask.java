package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {

    final Radio197101 radio;

    UnableToGetInfoTask(final Radio197101 radio) {
        this.radio = radio;
    }

    /**
     * The getting-track-info dialog is removed before the toast is shown. The radio serves as the
     * toast's Context.
     */
    @Override
    public final void run() {
        this.radio.removeDialog(Radio197101.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
