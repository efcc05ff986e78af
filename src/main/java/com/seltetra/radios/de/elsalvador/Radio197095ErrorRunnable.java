package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197095ErrorRunnable
  implements Runnable
{
  final Radio197095 this$0;
  
  Radio197095ErrorRunnable(Radio197095 paramRadio197095)
  {
    this.this$0 = paramRadio197095;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. The dialog is removed first so the toast is not left behind
    // it.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
