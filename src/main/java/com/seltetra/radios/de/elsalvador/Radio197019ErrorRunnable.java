package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197019ErrorRunnable implements Runnable {
  final Radio197019 this$0;

  Radio197019ErrorRunnable(Radio197019 this$0) {
    this.this$0 = this$0;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
