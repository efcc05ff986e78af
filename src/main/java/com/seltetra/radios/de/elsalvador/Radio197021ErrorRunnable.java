/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info is unavailable, using
 * the owner as the toast's context.
 */
package com.seltetra.radios.de.elsalvador;

import android.widget.Toast;

final class Radio197021ErrorRunnable implements Runnable
{
    final Radio197021 owner;

    Radio197021ErrorRunnable(Radio197021 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        final Toast toast = Toast.makeText(owner,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
