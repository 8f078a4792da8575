package com.evronor.manele2015;

import android.app.Activity;

/**
 * The player preferences of the audio screens.
 */
public class PodcastPreferences {

    /**
     * The app offers no other player type than streaming.
     */
    public static PlayerType getPlayerType(Activity activity) {
        return PlayerType.STREAM;
    } // getPlayerType()
} // class PodcastPreferences
