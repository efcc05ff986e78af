/*
 * Closes dialog 3 on the given Radio83054 and shows a long toast saying track info could not be
 * fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio83054ErrorRunnable
implements Runnable
{

    Radio83054ErrorRunnable(Radio83054 radio)
    {
        super();
        // outer serves as both the owner of the dialog and the Context for the Toast.
        outer = radio;
    }

final Radio83054 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first, as in the other callbacks.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
