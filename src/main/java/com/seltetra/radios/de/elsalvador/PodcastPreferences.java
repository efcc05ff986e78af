package com.seltetra.radios.de.elsalvador;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's playback settings. */
public class PodcastPreferences {

    public static final String KEY_PLAYER_TYPE = "player_type";

    /** The chosen player type; streaming when none is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PLAYER_TYPE, null);
        for (PlayerType type : PlayerType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return PlayerType.STREAM;
    }
}
