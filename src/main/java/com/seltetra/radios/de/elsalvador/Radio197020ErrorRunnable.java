/*
 * Removes the owning activity's dialog 3, then shows a long toast reporting that track info could
 * not be fetched.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197020ErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(outer , R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    /**
     * The activity serves as both the dialog host and the toast's context.
     */
    final Radio197020 outer;

    Radio197020ErrorRunnable(final Radio197020 outer)
    {
        super();
        this.outer = outer;
    }
}
