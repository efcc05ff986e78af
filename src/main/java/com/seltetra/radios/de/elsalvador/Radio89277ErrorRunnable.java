/*
 * When run, closes dialog 3 on the radio and shows the unable-to-get-track-info message as a long
 * toast; track fields stay unchanged.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89277ErrorRunnable
  implements Runnable
{
  final Radio89277 radio;

  Radio89277ErrorRunnable(Radio89277 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
