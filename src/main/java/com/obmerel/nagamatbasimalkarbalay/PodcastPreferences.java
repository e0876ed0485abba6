/*
 * Holds no state of its own; every call reads the default SharedPreferences again.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default preferences.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // STREAM is used when nothing is stored. A stored string that isn't a constant name makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString("player_type", PlayerType.STREAM.name()));
    }
}
