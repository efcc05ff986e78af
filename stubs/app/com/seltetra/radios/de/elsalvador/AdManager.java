package com.seltetra.radios.de.elsalvador;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the screens' ad layout empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    // Would load an ad into the layout; the layout stays empty
    public static void loadBanner(Activity activity, LinearLayout adLayout)
    {
    }

    // Would drop the loaded ads when a screen restarts; there are none
    public static void reset()
    {
    }
}
