package com.evronor.manele2015;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: an AppCompatActivity whose toolbar is the theme's action bar. A
 * screen sets its own content in setContentView(), and Up returns to the first class of
 * getParentClassNamesArray() when isParentReachable().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY = 1000L;

    /**
     * Tells whether a screen can navigate Up to its parent in the given navigation design.
     */
    public static class ActivityHelper {

        /**
         * Only the "material" design has an Up arrow, and only to a parent class that exists.
         */
        public boolean isParentReachable(Activity activity, String design) {
            if (!"material".equals(design) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        } // isParentReachable()
    } // class ActivityHelper


    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();


    /**
     * Called once the toolbar's colours are known; -1 means no colour.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int fgColor);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        } // if action bar
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            } // run()
        }, AD_LOAD_DELAY);
    } // onCreate()


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        int bgColor = -1;
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
            bgColor = value.data;
        }
        onToolbarSwatchReady(bgColor, -1);
    } // onPostCreate()


    public void setToolbarTitle(int resId) {
        setTitle(resId);
    } // setToolbarTitle()


    /**
     * Screens call this last from onCreateOptionsMenu(Menu); the app adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addAppItems) {
        return super.onCreateOptionsMenu(menu);
    } // onCreateOptionsMenu()


    /**
     * Loads the content ad a moment after the screen is created.
     */
    public void onDelayedAdLoad() {
    } // onDelayedAdLoad()


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent();
            intent.setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    } // onOptionsItemSelected()
} // class AndromoActivity
