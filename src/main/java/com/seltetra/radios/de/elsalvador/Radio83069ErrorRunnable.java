/*
 * Runnable that, when run, removes dialog 3 from the Radio83069 it holds and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83069ErrorRunnable implements Runnable {
  final Radio83069 outer;

  Radio83069ErrorRunnable(final Radio83069 outer) {
    super();
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
