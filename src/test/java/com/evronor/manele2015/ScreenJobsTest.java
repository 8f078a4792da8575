/*
 * Each test drives every screen in the launcher's radio_screens array through one ScreenHarness,
 * looping over the screens inside a single Robolectric environment. Because the harness holds one
 * AudioService, playback state and the playing Playlist carry over from one screen to the next
 * within a test. Screens are opened through the harness, which lets pending service intents run
 * before returning. The helpers find each screen's resource arrays from its simple class name and
 * lay out its RecyclerView at a fixed size, so rows have view holders that can be read or clicked.
 * Controllers collected in opened are taken down after each test.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of every screen the launcher lists, done through the screen as a user does them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * Rebuilt by setUp before every test, so each test starts with a fresh AudioService and no
     * playlist manager services, shared by all screens that test opens.
     */
    private ScreenHarness harness;
    /**
     * Holds the screens still alive at the end of a test; the expand test adds only the
     * controllers it does not destroy itself.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        harness = new ScreenHarness();
    }

    @After
    public void tearDown() {
        // Takes each screen back down in lifecycle order, so its onPause and onStop run before
        // onDestroy.
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * harness.launch already ran every service intent the start queued, so the returned activity
     * has its playlist and bound service in place.
     */
    private Activity open(String screen) throws Exception {
        ActivityController<? extends Activity> controller = harness.launch(screen);
        opened.add(controller);
        return controller.get();
    }

    /**
     * Keeps the part after the last dot, e.g. "com.evronor.manele2015.Radio75841" gives
     * "Radio75841"; a name without a dot comes back whole, since lastIndexOf gives -1.
     */
    private static String name(String screen) {
        return screen.substring(screen.lastIndexOf('.') + 1);
    }

    /**
     * Looks up an array resource by name, e.g. Radio75841_track_files; getIdentifier returns 0
     * when there is no such array.
     */
    private static int array(Activity activity, String screen, String kind) {
        return activity.getResources().getIdentifier(name(screen) + "_track_" + kind, "array",
                activity.getPackageName());
    }

    /** The list the screen's resource arrays stand for, expanded. */
    private static Playlist expected(Activity activity, String screen) {
        // Builds the expected list from the same four arrays the screen is built from, so it can
        // be compared item by item with what the adapter holds.
        return new Playlist.PlaylistExpander(activity).addTracks(activity, array(activity, screen, "files"),
                array(activity, screen, "titles"), array(activity, screen, "descriptions"),
                array(activity, screen, "types")).build();
    }

    /**
     * Screens whose arrays are not expandable are skipped by the expand, save and load test.
     */
    private static boolean expandable(Activity activity, String screen) {
        return Playlist.isExpandable(activity, array(activity, screen, "types"), array(activity, screen, "files"));
    }

    private static RecyclerView list(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Without an exact measure and layout the RecyclerView binds no rows and
        // findViewHolderForAdapterPosition returns null; 480x1600 px leaves room for the first
        // rows only.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * The position has to fall inside the laid-out 1600 px, or there is no holder to take itemView
     * from.
     */
    private static View row(Activity activity, int position) {
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Taps the first asset track's row and lets its player start. */
    private int tapAssetRow(Activity activity) throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
        // Scans from the top for the first asset item; the loop has no upper bound, so every
        // screen is expected to list at least one asset row.
        int position = 0;
        while (!adapter.getItem(position).isAsset()) {
            position++;
        }
        row(activity, position).performClick();
        // ScreenHarness makes every player ready 10 ms after prepareAsync, so 20 ms is enough for
        // the tapped track to be playing before the checks run.
        harness.idleFor(20);
        return position;
    }

    @Test
    public void showsItsPlaylist() throws Exception {
        // The server stays up for the whole loop and is closed once every screen has been checked.
        try (LocalServer server = LocalServer.start()) {
            showsItsPlaylist(ScreenHarness.screens());
        }
    }

    /** The playlist files of expandable lists are served here; the other jobs do without them. */
    private void showsItsPlaylist(String[] screens) throws Exception {
        for (String screen : screens) {
            Activity activity = open(screen);
            Playlist expected = expected(activity, screen);
            RecyclerView list = list(activity);
            assertEquals(screen, expected.size(), list.getAdapter().getItemCount());
            for (int i = 0; i < expected.size(); i++) {
                assertTrue(screen, AudioItem.areSame(expected.getItem(i),
                        ((PlaylistAdapter) list.getAdapter()).getItem(i)));
            }
            // Checks that the bound row shows the expected title, not only that the adapter holds
            // the right data.
            View first = row(activity, 0);
            assertEquals(expected.getItem(0).title,
                    ((TextView) first.findViewById(R.id.row_title)).getText().toString());
        }
    }

    @Test
    public void aTappedRowPlaysWithItsTitleAndTime() throws Exception {
        for (String screen : ScreenHarness.screens()) {
            Activity activity = open(screen);
            int position = tapAssetRow(activity);
            AudioItem item = ((PlaylistAdapter) list(activity).getAdapter()).getItem(position);
            assertTrue(screen, harness.audio.isPlaying());
            assertTrue(screen, AudioItem.areSame(item, harness.audio.getCurrentItem()));
            assertEquals(screen, item.title, text(activity, R.id.track_title));
            assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
            assertEquals(View.GONE, visibility(activity, R.id.play));
            // With the player started about 20 ms earlier, 1500 ms more puts it at roughly 1.52 s,
            // which the time view is expected to show as "0:01", in whole seconds counted down.
            harness.idleFor(1500);
            assertEquals(screen, "0:01", text(activity, R.id.time_current));
            // row_state is the marker on the row of the track that plays.
            assertEquals("the row shows it plays", View.VISIBLE,
                    row(activity, position).findViewById(R.id.row_state).getVisibility());
        }
    }

    @Test
    public void playPauseAndStopButtons() throws Exception {
        for (String screen : ScreenHarness.screens()) {
            Activity activity = open(screen);
            tapAssetRow(activity);
            activity.findViewById(R.id.pause).performClick();
            // Delivers the service intent the pause click started, then idles so the screen's
            // buttons follow the new state.
            harness.run();
            assertTrue(screen, harness.audio.isPaused());
            assertEquals(View.VISIBLE, visibility(activity, R.id.play));
            assertEquals(View.GONE, visibility(activity, R.id.pause));
            // The time view is expected to blink with a 500 ms half period: hidden after 500 ms,
            // shown again after 1000 ms.
            harness.idleFor(500);
            assertEquals("the time blinks while paused", View.INVISIBLE, visibility(activity, R.id.time_current));
            harness.idleFor(500);
            assertEquals(View.VISIBLE, visibility(activity, R.id.time_current));

            activity.findViewById(R.id.play).performClick();
            // The same 20 ms as after a tap, so the resumed player is running before the checks.
            harness.idleFor(20);
            assertTrue(screen, harness.audio.isPlaying());
            assertEquals(View.VISIBLE, visibility(activity, R.id.pause));
            harness.idleFor(500);
            assertEquals("no blinking while playing", View.VISIBLE, visibility(activity, R.id.time_current));

            activity.findViewById(R.id.stop).performClick();
            harness.run();
            assertTrue(screen, harness.audio.isStopped());
            assertEquals(View.VISIBLE, visibility(activity, R.id.play));
            // A stop puts the shown position back to "0:00".
            assertEquals("0:00", text(activity, R.id.time_current));
        }
    }

    @Test
    public void optionsMenuShuffleRepeatCurrentTrackShareAndStop() throws Exception {
        for (String screen : ScreenHarness.screens()) {
            Activity activity = open(screen);
            tapAssetRow(activity);
            // This is AudioService's playlist object; the assertions below read it again after
            // each click without fetching it anew, so they hold only if the menu changes this same
            // object.
            Playlist playing = harness.audio.getPlaylist();

            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            assertEquals(screen, Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(screen, Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
            shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
            assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);

            shadowOf(activity).clickMenuItem(R.id.goto_current_track);
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            shadowOf(activity).clickMenuItem(R.id.share);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // A share may arrive wrapped in a chooser; the ACTION_SEND to check is then its
            // EXTRA_INTENT.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(screen, Intent.ACTION_SEND, sent.getAction());
            assertEquals(screen, "text/plain", sent.getType());
            String text = sent.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(screen + ": " + text, text.contains(playing.getCurrentItem().title));

            shadowOf(activity).clickMenuItem(R.id.stop);
            harness.run();
            assertTrue(screen, harness.audio.isStopped());

            // Shuffle is chosen while stopped, then the same screen is opened again and a row
            // tapped. The new play must still be in SHUFFLE. The last click sets it back to off,
            // so the next screen in the loop starts sequential.
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
            tapAssetRow(open(screen));
            assertEquals("a new start keeps the chosen shuffle: " + screen, Playlist.ShuffleMode.SHUFFLE,
                    harness.audio.getPlaylist().shuffleMode);
            shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        }
    }

    @Test
    public void anExpandableListIsExpandedSavedOnStopAndLoadedAgain() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            expandedSavedAndLoaded(ScreenHarness.screens());
        }
    }

    private void expandedSavedAndLoaded(String[] screens) throws Exception {
        for (String screen : screens) {
            // The controller is not added to opened here because an expandable screen is destroyed
            // inside the loop; only the screens skipped below are kept for tearDown.
            ActivityController<? extends Activity> controller = harness.launch(screen);
            Activity activity = controller.get();
            if (!expandable(activity, screen)) {
                opened.add(controller);
                continue;
            }
            File saved = new File(activity.getFilesDir(), name(screen) + "_playlist.json");
            assertTrue("the first start finds no file, expands and saves", saved.exists());
            int count = expected(activity, screen).size();

            shadowOf(activity).clickMenuItem(R.id.refresh);
            // peek leaves the intent queued, so harness.run below still dispatches it to the
            // manager.
            Intent refresh = shadowOf(harness.app).peekNextStartedService();
            assertNotNull(screen, refresh);
            assertTrue(refresh.getAction().endsWith(".PlaylistManager.action.EXPAND"));
            harness.run();
            assertEquals(count, list(activity).getAdapter().getItemCount());

            // The file is deleted first, so finding it again after the stop proves the stop wrote
            // it.
            assertTrue(saved.delete());
            controller.pause().stop();
            Intent save = shadowOf(harness.app).peekNextStartedService();
            assertTrue(screen, save.getAction().endsWith(".PlaylistManager.action.SAVE"));
            harness.run();
            assertTrue("saved on stop", saved.exists());

            // A restart after a stop is expected to queue LOAD; resume comes only after run has
            // let the manager fill the list.
            controller.restart();
            Intent load = shadowOf(harness.app).peekNextStartedService();
            assertTrue(screen, load.getAction().endsWith(".PlaylistManager.action.LOAD"));
            harness.run();
            controller.resume();
            assertEquals(count, list(activity).getAdapter().getItemCount());
            controller.pause().stop().destroy();

            // A new start finds the saved list and shows it without expanding.
            ActivityController<? extends Activity> again =
                    org.robolectric.Robolectric.buildActivity(activity.getClass()).setup();
            opened.add(again);
            List<String> actions = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(harness.app).getNextStartedService()) != null) {
                // Keeps the action's last dotted part, e.g. "...PlaylistManager.action.LOAD" gives
                // "LOAD".
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                harness.dispatch(intent);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            // With the list saved on stop, a fresh start must load it and never expand again, and
            // it must show the same number of rows.
            assertFalse(screen + " " + actions, actions.contains("EXPAND"));
            assertTrue(screen + " " + actions, actions.contains("LOAD"));
            assertEquals(count, list(again.get()).getAdapter().getItemCount());
        }
    }
}
