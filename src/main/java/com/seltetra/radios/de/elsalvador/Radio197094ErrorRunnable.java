package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197094ErrorRunnable implements Runnable {
    final Radio197094 this$0;

    Radio197094ErrorRunnable(Radio197094 radio) {
        this.this$0 = radio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dismisses dialog 3. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
