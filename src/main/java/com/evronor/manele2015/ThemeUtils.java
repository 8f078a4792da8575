package com.evronor.manele2015;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the toolbar theme, for tinting the player controls: resolve the theme attribute,
 * wrap the activity in that theme, then read its text colours.
 */
public class ThemeUtils {

    /**
     * The resource id the attribute points to in the activity's theme, or 0.
     */
    public static int getThemeResId(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    } // getThemeResId()


    public static Context getThemedContext(Activity activity, int themeResId) {
        return new ContextThemeWrapper(activity, themeResId);
    } // getThemedContext()


    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    } // getTextColor()


    /**
     * The theme's secondary text colour, or the given colour when the theme has none.
     */
    public static int getTintColor(Context themed, int defaultColor) {
        return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
    } // getTintColor()


    private static int getColor(Context themed, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!themed.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        if (value.resourceId != 0) {
            return themed.getResources().getColorStateList(value.resourceId).getDefaultColor();
        }
        return value.data;
    } // getColor()
} // class ThemeUtils
