package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio89277ErrorRunnable
  implements Runnable
{
  final Radio89277 radio;

  Radio89277ErrorRunnable(Radio89277 paramRadio89277)
  {
    this.radio = paramRadio89277;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
