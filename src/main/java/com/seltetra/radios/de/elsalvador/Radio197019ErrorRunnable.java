/*
 * Runnable that removes dialog 3 from the radio, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197019ErrorRunnable implements Runnable {
  final Radio197019 radio;

  Radio197019ErrorRunnable(Radio197019 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
