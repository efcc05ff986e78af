package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197095ErrorRunnable
  implements Runnable
{
  final Radio197095 radio;
  
  Radio197095ErrorRunnable(Radio197095 radio)
  {
    this.radio = radio;
  }
  
  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    // The dialog is removed first so the toast is not left behind it.
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
