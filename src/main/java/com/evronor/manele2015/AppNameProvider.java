package com.evronor.manele2015;

import android.app.Activity;

/**
 * The app's name, as the share text gives it.
 */
public class AppNameProvider {

    /**
     * The string resource id of the app's name (the application label).
     */
    public static int getAppNameId(Activity activity) {
        return activity.getApplicationInfo().labelRes;
    } // getAppNameId()


    public static String getAppName(Activity activity, int appNameId) {
        return activity.getString(appNameId);
    } // getAppName()
} // class AppNameProvider
