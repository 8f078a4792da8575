package com.evronor.manele2015;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's ad service (banner ads into R.id.contentAdLayout). The ad network is not
 * part of this project, so this shows no ad: the layout stays empty.
 */
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout contentAdLayout) {
    } // loadAd()


    /**
     * Called when a screen restarts, where a real ad would be reloaded.
     */
    public static void resume() {
    } // resume()
} // class AdHelper
