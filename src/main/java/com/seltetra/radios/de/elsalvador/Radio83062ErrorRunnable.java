/*
 * Runnable that removes dialog 3 on the radio and shows a long toast saying track info could not
 * be fetched; no fields are changed.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83062ErrorRunnable
  implements Runnable
{
  final Radio83062 radio;

  Radio83062ErrorRunnable(Radio83062 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
