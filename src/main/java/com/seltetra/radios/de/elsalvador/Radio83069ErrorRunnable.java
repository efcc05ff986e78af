package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83069ErrorRunnable implements Runnable {
  final Radio83069 outer;

  Radio83069ErrorRunnable(final Radio83069 this$0) {
    super();
    this.outer = this$0;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Dismisses dialog 3; a duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
