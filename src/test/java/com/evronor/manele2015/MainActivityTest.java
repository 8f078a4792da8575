/*
 * Walks the launcher's list of screens, whose class names come from the radio_screens array, and
 * checks each row's title against that screen's "_activity_title" string. For each row it clicks,
 * takes the Intent the launcher started, builds the named activity from that Intent and checks its
 * title. It then selects Up and expects MainActivity to be started and the screen to finish.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every screen is listed by its title; tapping its row opens it with that title, and Up goes back.
     */
    @Test
    public void launcherOpensEachScreenAndUpReturns() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The screens bind AudioService when they start.
        shadowOf(launcher.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(launcher,
                AudioService.class), Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        String[] screens = launcher.getResources().getStringArray(R.array.radio_screens);
        // The list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // The part after the last dot, e.g. "Radio75841" from
            // "com.evronor.manele2015.Radio75841", names the title resource
            // "Radio75841_activity_title".
            String name = screens[i].substring(screens[i].lastIndexOf('.') + 1);
            String title = launcher.getString(launcher.getResources().getIdentifier(
                    name + "_activity_title", "string", launcher.getPackageName()));
            assertEquals(title, list.getAdapter().getItem(i));

            // Position and id are both i; the click's started Intent is read straight after, so
            // each row is checked in isolation.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent opened = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i], opened.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(screens[i]).asSubclass(Activity.class), opened).setup().get();
            assertEquals(title, screen.getTitle().toString());

            // android.R.id.home stands for the Up button; the handler must return true, start
            // MainActivity and finish the screen.
            assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }
}
