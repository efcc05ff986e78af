package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83062ErrorRunnable
  implements Runnable
{
  final Radio83062 this$0;

  Radio83062ErrorRunnable(Radio83062 radio)
  {
    this$0 = radio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
