package com.seltetra.radios.de.elsalvador;

import android.content.Context;

/**
 * The name a screen shares when it has no track name: the station's title, or else the app's name.
 */
public final class StationNames
{
    private StationNames()
    {
    }

    // The id of the station's title string (R.string.Radio<id>_activity_title) for a station screen
    public static int getDefaultIndex(Context context)
    {
        int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_activity_title", "string", context.getPackageName());
        return id != 0 ? id : R.string.app_name;
    }

    public static String getName(Context context, int id)
    {
        return context.getString(id);
    }
}
