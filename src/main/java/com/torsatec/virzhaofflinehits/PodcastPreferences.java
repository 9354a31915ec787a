package com.torsatec.virzhaofflinehits;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {
    public static PlayerType getPlayerType(Context context) {
        // STREAM is the one player type the app has, so there is no stored choice to read.
        return PlayerType.STREAM;
    }
}
