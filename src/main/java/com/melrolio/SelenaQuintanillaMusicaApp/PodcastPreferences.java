/*
 * Reads the listener's player type from the app's default shared preferences, where it is kept as
 * an int.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Context;
import android.preference.PreferenceManager;

/** The listener's player settings, kept in the app's default preferences. */
public final class PodcastPreferences {

    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // With nothing stored the type is STREAM; the stored int indexes PlayerType.values(), so
        // the order of its constants fixes what saved values mean.
        int type = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        return PlayerType.values()[type];
    }
}
