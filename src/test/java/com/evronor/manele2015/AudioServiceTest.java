/*
 * Drives AudioService directly through onStartCommand with intents shaped like the ones other code
 * sends, then checks the results through the service's getters and through the broadcasts it sent.
 * setUp builds a fresh ScreenHarness and registers one listener for all five broadcast actions,
 * and every test reads that shared, never-cleared list through states() and last(). Each send()
 * idles the harness briefly so that work the command queued runs before the assertions. The tests
 * cover play, pause, resume, next, previous and stop, the notification, what a track's end does
 * under each repeat and shuffle mode, an asset that cannot open, and a PLAY for a list the service
 * does not hold yet.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AudioService on its own: the actions other code starts it with, the broadcasts it sends, the notification,
 * what happens when a track ends, and the managers' static calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The owner id given to every test playlist; the notification's content intent is expected to
     * name this class as its target.
     */
    private static final String SCREEN = "com.evronor.manele2015.Radio75841";

    private ScreenHarness harness;
    private AudioService audio;
    /**
     * Every matching broadcast since setUp, in order of arrival; later sends append to it, so the
     * helpers scan the whole test's history.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        harness = new ScreenHarness();
        audio = harness.audio;
        String prefix = "com.evronor.manele2015.broadcast.";
        // All five actions share one prefix, and the helpers match on the suffix alone, e.g.
        // last("ERROR") finds only the ERROR action.
        broadcasts = ScreenHarness.listen(harness.app, prefix + "STATE_CHANGED", prefix + "NOW_PLAYING_TEXT_CHANGED",
                prefix + "POSITION_CHANGED", prefix + "TRACK_CHANGED", prefix + "ERROR");
    }

    /** An asset, a remote file and a live stream, as the screen with that id would list them. */
    private static Playlist threeTracks() {
        // addTracks takes parallel arrays (files, titles, descriptions, types), one index per
        // track: 0 is the asset "Asset", 1 the remote file "Remote", 2 the live stream "Stream".
        return new Playlist.PlaylistExpander(SCREEN, "Radio75841/radio_playlist_0").addTracks(
                new String[] {"silence.wav", "http://localhost:8000/silence.wav", "http://localhost:8000/stream"},
                new String[] {"Asset", "Remote", "Stream"},
                new String[] {"", "", ""},
                new String[] {"asset", "remote", "stream"}).build();
    }

    /**
     * A negative trackIndex leaves TRACK_INDEX out of the intent entirely, which is how START,
     * PAUSE, NEXT, PREV and STOP are sent.
     */
    private void send(String action, int trackIndex) throws Exception {
        Intent intent = new Intent("com.evronor.manele2015.audio.action." + action, null, harness.app,
                AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.evronor.manele2015.extra.TRACK_INDEX", trackIndex);
        }
        // PLAYER_TYPE is always 3 here; states() asserts that each STATE_CHANGED broadcast echoes
        // that 3 back.
        intent.putExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 3);
        // Calls onStartCommand on the harness's instance itself rather than going through
        // startService, so the test owns the service object whose state it reads.
        audio.onStartCommand(intent, 0, 1);
        harness.idleFor(20);
    }

    /**
     * Returns the STATE extra of each STATE_CHANGED broadcast in arrival order; after one PLAY
     * this gives the list [Preparing, Playing].
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.evronor.manele2015.extra.STATE"));
                assertEquals(3, intent.getIntExtra("com.evronor.manele2015.extra.PLAYER_TYPE", 0));
            }
        }
        return states;
    }

    /**
     * Later matches overwrite earlier ones, so this returns the most recent broadcast for the
     * action, or null if none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith(action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void actionsPlayPauseResumeMoveAndStop() throws Exception {
        Playlist list = threeTracks();
        // START arrives before any playlist is set, and the service is expected to stay stopped.
        send("START", -1);
        assertTrue(audio.isStopped());
        audio.setPlaylist(list);

        // PLAY with index 1 selects "Remote" and passes through Preparing to Playing; the
        // playlist's own playbackState field is expected to match the service.
        send("PLAY", 1);
        assertTrue(audio.isPlaying());
        assertEquals("Remote", audio.getNowPlayingText());
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals("[Preparing, Playing]", states().toString());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra("com.evronor.manele2015.extra.TRACK_INDEX", -1));
        assertEquals("Remote", last("NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.evronor.manele2015.extra.NOW_PLAYING_TEXT"));

        // The notification leads back to the list's screen.
        NotificationManager notifications =
                (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Playing shows exactly one notification; its PendingIntent is unwrapped through the
        // shadow to read the Intent it would launch.
        assertEquals(1, shadowOf(notifications).size());
        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent)
                .getSavedIntent();
        assertEquals(SCREEN, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // After 300 of idle play, PAUSE must report the same position through getPosition and
        // through the POSITION_CHANGED broadcast.
        harness.idleFor(300);
        send("PAUSE", -1);
        assertTrue(audio.isPaused());
        int paused = audio.getPosition();
        assertTrue(paused >= 300);
        assertEquals(paused, last("POSITION_CHANGED").getIntExtra("com.evronor.manele2015.extra.SEEK_POSITION", -1));
        // PLAY with the current index resumes the paused track, so the position never falls back
        // below the paused one.
        send("PLAY", 1);
        assertTrue("the paused track goes on", audio.isPlaying());
        assertTrue(audio.getPosition() >= paused);

        // NEXT from index 1 lands on the live stream at index 2, which is why isStreaming holds;
        // PREV returns to 1.
        send("NEXT", -1);
        assertEquals(2, list.getCurrentIndex());
        assertTrue(audio.isStreaming());
        send("PREV", -1);
        assertEquals(1, list.getCurrentIndex());

        // STOP drops the track, reports position -1 and removes the notification.
        send("STOP", -1);
        assertTrue(audio.isStopped());
        assertFalse(audio.hasTrack());
        assertEquals(-1, audio.getPosition());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** The player reports the end of the current track. */
    private void trackEnds() throws Exception {
        // The player argument is null, so the test expects the service to act on its own state
        // when a track ends.
        audio.onCompletion(null);
        harness.idleFor(20);
    }

    @Test
    public void aTrackThatEndsMovesOnByRepeatAndShuffle() throws Exception {
        Playlist list = threeTracks();
        audio.setPlaylist(list);
        send("PLAY", 0);
        // A long idle lets the asset finish by itself; with the default repeat mode the list
        // advances in order from 0 to 1.
        harness.idleFor(60000);
        assertEquals("the player's own end of track, in order", 1, list.getCurrentIndex());
        assertTrue(audio.isPlaying());

        // ONE_TRACK replays the track that ended, so the index stays at 1.
        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        trackEnds();
        assertEquals("the same track again", 1, list.getCurrentIndex());
        assertTrue(audio.isPlaying());

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // From the last index, 2, ALL_TRACKS wraps round to 0.
        send("PLAY", 2);
        trackEnds();
        assertEquals("round to the first", 0, list.getCurrentIndex());

        // Shuffle is set on the list itself, and getShuffleMode is expected to read it from there;
        // a random move from 0 must land on 1 or 2.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        trackEnds();
        assertTrue("another track at random", list.getCurrentIndex() > 0);

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        audio.setRepeatMode(Playlist.RepeatMode.OFF);
        // SEQUENTIAL with repeat OFF from the last track leaves no current item (index -1) and
        // stops playback.
        send("PLAY", 2);
        trackEnds();
        assertTrue("the end of the list stops", audio.isStopped());
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotOpenSendsAnError() throws Exception {
        // A one-track list whose asset is absent; the expected error text is built from the
        // track's title, "Missing".
        Playlist list = new Playlist.PlaylistExpander(SCREEN, "Radio75841/radio_playlist_0").addTracks(
                new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {""}, new String[] {"asset"})
                .build();
        audio.setPlaylist(list);
        send("PLAY", 0);
        assertTrue(audio.isStopped());
        assertEquals("Unable to play Missing",
                last("ERROR").getStringExtra("com.evronor.manele2015.extra.ERROR_MESSAGE"));
    }

    @Test
    public void aPlayRequestForAnotherListWaitsForItsManager() throws Exception {
        // The load request is wrapped in a PendingIntent; the service, lacking a list with this
        // id, is expected to start the manager itself and stay stopped until the list arrives.
        Intent load = new Intent("com.evronor.manele2015.Radio75841.PlaylistManager.action.LOAD", null,
                harness.app, Radio75841_PlaylistManager.class);
        Intent play = new Intent("com.evronor.manele2015.audio.action.PLAY", null, harness.app, AudioService.class)
                .putExtra("com.evronor.manele2015.extra.TRACK_INDEX", 2)
                .putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", SCREEN)
                .putExtra("com.evronor.manele2015.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(harness.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        audio.onStartCommand(play, 0, 1);
        assertTrue(audio.isStopped());
        Intent started = shadowOf(harness.app).getNextStartedService();
        assertNotNull("the list's manager is asked to load it", started);
        assertEquals(load.getAction(), started.getAction());

        // Delivering the list through the static hook runs the PLAY that was waiting, at its index
        // 2, so "Stream" plays.
        AudioService.onPlaylistLoaded(threeTracks());
        harness.idleFor(20);
        assertTrue(audio.isPlaying());
        assertEquals("Stream", audio.getNowPlayingText());

        // A copy of the request for list "third" with no TRACK_INDEX; once that list arrives,
        // playback starts at index 0, "Asset".
        Intent noIndex = new Intent(play).putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", "third");
        noIndex.removeExtra("com.evronor.manele2015.extra.TRACK_INDEX");
        audio.onStartCommand(noIndex, 0, 1);
        Playlist third = threeTracks();
        third.id = "third";
        AudioService.onPlaylistLoaded(third);
        harness.idleFor(20);
        assertEquals("without a track index, its first track", "Asset", audio.getNowPlayingText());

        // This putExtra changes play itself; with auto start off, the arriving list "another"
        // never gets a current item.
        audio.setAutoStart(false);
        audio.onStartCommand(play.putExtra("com.evronor.manele2015.extra.PLAYLIST_ID", "another"), 0, 1);
        Playlist another = threeTracks();
        another.id = "another";
        AudioService.onPlaylistLoaded(another);
        harness.idleFor(20);
        assertNull("without auto start the service keeps its list", another.getCurrentItem());
    }
}
