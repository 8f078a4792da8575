/*
 * Runs the same checks against every screen's playlist manager that ScreenHarness.managerOf
 * reports, one Manager wrapper per screen. Method names differ between managers, so Manager finds
 * the static status getter, playlist getter and playlist setter by their return and parameter
 * types through reflection. handle() clears the captured broadcasts before each command and then
 * idles the main looper, so each command's broadcasts can be read on their own. The tests cover
 * EXPAND followed by a save, a SAVE then LOAD round trip, LOAD outcomes for missing, stale and
 * unreadable files, and CANCEL.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each playlist manager of the screens in the launcher, on its own: LOAD, EXPAND, SAVE and CANCEL as other
 * code starts them, the status it keeps and the broadcasts it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The prefix every manager's extras share, unlike the actions and broadcasts, which carry the
     * screen name.
     */
    private static final String EXTRA = "com.evronor.manele2015.PlaylistManager.extra.";

    /** One screen's manager, reached by the shapes of its static methods (their names differ per manager). */
    private static final class Manager {
        final String screen;
        final String name;
        final Service service;
        final List<Intent> broadcasts;
        private final Class<?> type;

        Manager(ScreenHarness harness, String screen) throws Exception {
            this.screen = screen;
            // The simple name, e.g. "Radio75841", builds the action prefix, the file name
            // "Radio75841_playlist.json" and the track array names.
            this.name = screen.substring(screen.lastIndexOf('.') + 1);
            this.type = ScreenHarness.managerOf(screen);
            this.service = harness.manager(type.getName());
            String broadcast = prefix() + "broadcast.";
            // Registered once per Manager; handle() clears this list before each command it sends.
            broadcasts = ScreenHarness.listen(service, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                    broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        }

        String prefix() {
            return "com.evronor.manele2015." + name + ".PlaylistManager.";
        }

        String file() {
            return name + "_playlist.json";
        }

        Intent intent(String action) {
            return new Intent(prefix() + "action." + action, null, service, type)
                    .putExtra(EXTRA + "FILENAME", file());
        }

        /**
         * Looks up an array such as "Radio75841_track_files" by name; Android's getIdentifier
         * yields 0 when no such resource exists.
         */
        int array(String kind) {
            return service.getResources().getIdentifier(name + "_track_" + kind, "array", service.getPackageName());
        }

        /**
         * SAVE_AFTER_EXPANDING makes the expand also save, which is why the expand test expects
         * PLAYLIST_SAVED and a file on disk.
         */
        Intent expandIntent() {
            return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files"))
                    .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }

        void handle(Intent intent) throws Exception {
            broadcasts.clear();
            ScreenHarness.handle(service, intent);
            shadowOf(Looper.getMainLooper()).idle();
        }

        /**
         * Returns the first static method with exactly this shape; getDeclaredMethods has no set
         * order, so each shape must be unique within a manager.
         */
        private Method staticMethod(Class<?> returns, Class<?>... parameters) {
            for (Method method : type.getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                        && java.util.Arrays.equals(method.getParameterTypes(), parameters)) {
                    method.setAccessible(true);
                    return method;
                }
            }
            // When no method has the shape, the test fails with an error naming the manager class.
            throw new AssertionError(type.getName() + " has no static " + returns.getSimpleName() + " method");
        }

        PlaylistStatus status() throws Exception {
            // The status getter takes a ContextWrapper, and the manager service itself is passed.
            return (PlaylistStatus) staticMethod(PlaylistStatus.class, ContextWrapper.class).invoke(null, service);
        }

        Playlist playlist() throws Exception {
            return (Playlist) staticMethod(Playlist.class).invoke(null);
        }

        void setPlaylist(Playlist playlist) throws Exception {
            staticMethod(void.class, Playlist.class).invoke(null, playlist);
        }

        /** The template the screen hands over before EXPAND: no tracks, the screen's id and name. */
        Playlist template() {
            // The folder is the screen name plus "/radio_playlist"; marking the source AUTOMATIC
            // matches what a screen hands over before EXPAND.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen, name + "/radio_playlist");
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            return expander.build();
        }

        Intent last(String broadcast) {
            Intent found = null;
            for (Intent intent : broadcasts) {
                if (intent.getAction().endsWith(broadcast)) {
                    found = intent;
                }
            }
            return found;
        }
    }

    /**
     * Screens without a manager are skipped; the final assertion makes sure at least one manager
     * is tested.
     */
    private static List<Manager> managers(ScreenHarness harness) throws Exception {
        List<Manager> managers = new ArrayList<>();
        for (String screen : ScreenHarness.screens()) {
            if (ScreenHarness.managerOf(screen) != null) {
                managers.add(new Manager(harness, screen));
            }
        }
        assertFalse(managers.isEmpty());
        return managers;
    }

    @Test
    public void expandBuildsTheListFromTheTrackArraysAndSavesIt() throws Exception {
        // Port 8000 is the one the data's remote entries use, so the server runs for the whole
        // loop while expansion fetches them.
        try (LocalServer server = LocalServer.start()) {
            ScreenHarness harness = new ScreenHarness();
            for (Manager manager : managers(harness)) {
                manager.setPlaylist(manager.template());
                // A PLAY request for the list's first track waits for the list.
                harness.audio.onStartCommand(new Intent("com.evronor.manele2015.audio.action.PLAY", null,
                        harness.app, AudioService.class).putExtra("com.evronor.manele2015.extra.TRACK_INDEX", 0)
                        .putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", manager.screen), 0, 1);
                // The expected list is built from the same four arrays by the expander alone, then
                // compared item by item with areSame.
                manager.handle(manager.expandIntent());
                Playlist expected = new Playlist.PlaylistExpander(manager.service).addTracks(manager.service,
                        manager.array("files"), manager.array("titles"), manager.array("descriptions"),
                        manager.array("types")).build();
                Playlist expanded = manager.playlist();
                assertEquals(manager.screen, expected.size(), expanded.size());
                for (int i = 0; i < expected.size(); i++) {
                    assertTrue(AudioItem.areSame(expected.getItem(i), expanded.getItem(i)));
                }
                assertEquals(manager.screen, expanded.id);
                // assertSame: the service now holds the very list the manager expanded, because
                // the PLAY sent above was waiting for this id.
                assertSame(manager.screen, expanded, harness.audio.getPlaylist());
                // The waiting PLAY's TRACK_INDEX of 0 becomes the expanded list's current index.
                assertEquals(manager.screen, 0, expanded.getCurrentIndex());
                assertEquals(manager.screen, manager.last("PLAYLIST_EXPANDED")
                        .getStringExtra(EXTRA + "PLAYLIST_ID"));
                assertNotNull("saved after expanding", manager.last("PLAYLIST_SAVED"));
                assertEquals(PlaylistStatus.SAVED, manager.status());
                assertTrue(new File(manager.service.getFilesDir(), manager.file()).exists());
            }
        }
    }

    @Test
    public void saveThenLoadGivesTheListBack() throws Exception {
        for (Manager manager : managers(new ScreenHarness())) {
            // A three-track list with current index 2, tagged with the screen's id so that LOAD
            // reports that id back.
            Playlist saved = PlaylistRulesTest.playlist(3);
            saved.id = manager.screen;
            saved.setCurrentIndex(2);
            manager.setPlaylist(saved);
            manager.handle(manager.intent("SAVE"));
            assertEquals(PlaylistStatus.SAVED, manager.status());
            assertEquals(manager.file(), manager.last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

            // Clearing the held list makes the LOAD below read it from the file.
            manager.setPlaylist(null);
            // A one-day limit, 86400000 ms; the file was just written, so it is FRESH.
            manager.handle(manager.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(PlaylistStatus.FRESH, manager.status());
            assertEquals(manager.screen, manager.last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist loaded = manager.playlist();
            // The loaded list is compared with isSameAs, and the current index 2 survives the save
            // and load.
            assertTrue(loaded.isSameAs(saved));
            assertEquals(3, loaded.size());
            assertEquals(2, loaded.getCurrentIndex());
        }
    }

    @Test
    public void loadReportsAMissingStaleOrUnreadableFile() throws Exception {
        for (Manager manager : managers(new ScreenHarness())) {
            // No file has been written for this manager yet in this test, so LOAD reports
            // NOT_FOUND both as status and in the broadcast.
            manager.handle(manager.intent("LOAD"));
            assertEquals(PlaylistStatus.NOT_FOUND, manager.status());
            assertEquals("NOT_FOUND", manager.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // The file is written through PlaylistLoader, then its JSON timestamp is moved two
            // days back (now minus 2 × 86400000).
            new Playlist.PlaylistLoader(PlaylistRulesTest.playlist(1)).save(manager.service, manager.file());
            File file = new File(manager.service.getFilesDir(), manager.file());
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            // Two days old against a one-day limit gives STALE.
            manager.handle(manager.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
            assertEquals(PlaylistStatus.STALE, manager.status());
            assertEquals("STALE", manager.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // The same two-day-old file with MAX_AGE 0 is FRESH, since 0 sets no age limit.
            manager.handle(manager.intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            assertEquals("no age limit", PlaylistStatus.FRESH, manager.status());

            // Text that is not a playlist makes LOAD report ERROR_LOADING; this LOAD sends no
            // MAX_AGE extra.
            Files.write(file.toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
            manager.handle(manager.intent("LOAD"));
            assertEquals(manager.screen, PlaylistStatus.ERROR_LOADING, manager.status());
            assertEquals("ERROR_LOADING", manager.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsTheWorkThatFollows() throws Exception {
        for (Manager manager : managers(new ScreenHarness())) {
            manager.setPlaylist(manager.template());
            // CANCEL goes to onStartCommand directly instead of handle(), so it is taken in before
            // the expand that follows is handled.
            manager.service.onStartCommand(manager.intent("CANCEL"), 0, 1);
            manager.handle(manager.expandIntent());
            // The expand ends as CANCELLED_EXPANDING, sent in an ERROR broadcast, and no
            // PLAYLIST_EXPANDED is sent.
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status());
            assertEquals("CANCELLED_EXPANDING", manager.last("ERROR").getStringExtra(EXTRA + "STATUS"));
            assertNull(manager.last("PLAYLIST_EXPANDED"));

            // The cancel is not used up by the expand: the next LOAD also ends cancelled and sends
            // no PLAYLIST_LOADED.
            manager.handle(manager.intent("LOAD"));
            assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status());
            assertNull(manager.last("PLAYLIST_LOADED"));
        }
    }
}
