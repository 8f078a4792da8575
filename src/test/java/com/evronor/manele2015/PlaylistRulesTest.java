/*
 * Checks Playlist's own rules without any service running: how next and previous move under each
 * repeat and shuffle mode, the isExpandable test, expansion of a playlist entry fetched from a
 * LocalServer on a free port, and the PlaylistLoader save and load round trip. The static
 * playlist(n) helper builds the lists these tests use, and PlaylistManagerTest builds its lists
 * with it too.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the screens' jobs rest on: moving through the list, the expandable test, expansion of a playlist
 * file, and the playlist file the managers save and load.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Tracks are named track0.wav, track1.wav and so on, each of type asset; the file names also
     * serve as titles and descriptions, and 0 tracks gives an empty list.
     */
    static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("com.evronor.manele2015.Radio75841", "Radio75841/radio_playlist_0")
                .addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = playlist(3);
        // A new list has no current track; an AUTOMATIC next from -1 starts at 0.
        assertEquals(-1, list.getCurrentIndex());
        list.next(Playlist.Advance.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.next(Playlist.Advance.AUTOMATIC);
        // An AUTOMATIC next from the last index with repeat off clears the index to -1, while a
        // MANUAL next wraps to 0.
        assertEquals("a list that ends without repeat leaves no track", -1, list.getCurrentIndex());
        list.setCurrentIndex(2);
        list.next(Playlist.Advance.MANUAL);
        assertEquals("the user's next goes round", 0, list.getCurrentIndex());
        list.previous();
        assertEquals("previous from the first goes to the last", 2, list.getCurrentIndex());

        // previous() left the index at 2, so ALL_TRACKS wraps the automatic next to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.Advance.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        // ONE_TRACK keeps index 0 for an automatic next, but a MANUAL next still moves on to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.Advance.AUTOMATIC);
        assertEquals("a track that ended plays again", 0, list.getCurrentIndex());
        list.next(Playlist.Advance.MANUAL);
        assertEquals("the user still moves on", 1, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three tracks, each of 20 shuffled moves must land on a valid index that differs
        // from the one before.
        for (int i = 0; i < 20; i++) {
            int before = list.getCurrentIndex();
            list.next(Playlist.Advance.AUTOMATIC);
            assertTrue(list.isValidIndex(list.getCurrentIndex()));
            assertTrue("shuffle picks another track", list.getCurrentIndex() != before);
        }
        // On an empty list even a MANUAL next leaves the index at -1.
        Playlist empty = playlist(0);
        empty.next(Playlist.Advance.MANUAL);
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void expandableWhenAnEntryIsAPlaylistFile() {
        // The first argument is read as the track types; Radio75841's types include a playlist
        // entry, while its files array read as types has none.
        assertTrue(Playlist.isExpandable(context, R.array.Radio75841_track_types, R.array.Radio75841_track_files));
        // Radio75841's files name no type "playlist".
        assertFalse(Playlist.isExpandable(context, R.array.Radio75841_track_files, R.array.Radio75841_track_files));
    }

    @Test
    public void expansionReplacesAPlaylistFileByItsEntries() throws Exception {
        // Port 0 lets the system pick a free port, and the base URL is built from whichever port
        // was picked.
        try (LocalServer server = LocalServer.start(0)) {
            String base = "http://localhost:" + server.port() + "/";
            // Four entries: an asset, a playlist file served from www/, a playlist that does not
            // exist, and a stream.
            Playlist list = new Playlist.PlaylistExpander("owner", "Radio75841/radio_playlist_0").addTracks(
                    new String[] {"a.wav", base + "Radio75841/playlist.m3u", base + "missing.m3u", base + "live"},
                    new String[] {"A", "P", "M", "L"},
                    new String[] {"a", "p", "m", "l"},
                    new String[] {"asset", "playlist", "playlist", "stream"}).build();
            List<String> titles = new ArrayList<>();
            List<AudioItem.SourceType> types = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                titles.add(list.getItem(i).title);
                types.add(list.getItem(i).type);
            }
            // Five results: the missing playlist adds nothing, and the served one is replaced in
            // order by its remote file, live stream and asset, with "A" and "L" kept around them.
            assertEquals(Arrays.asList("A", "Silence (from the playlist, remote file)",
                    "Silence (from the playlist, live stream)", "Silence (from the playlist, asset)", "L"), titles);
            assertEquals(Arrays.asList(AudioItem.SourceType.ASSET, AudioItem.SourceType.REMOTE,
                    AudioItem.SourceType.STREAM, AudioItem.SourceType.ASSET, AudioItem.SourceType.STREAM), types);
            // The first entry from the expansion carries the description "p" of the playlist entry
            // it replaced.
            assertEquals("p", list.getItem(1).description);
            // Expansion keeps the expander's id and folder.
            assertEquals("owner", list.id);
            assertEquals("Radio75841/radio_playlist_0", list.folder);
        }
    }

    @Test
    public void loaderSavesAndLoadsTheListWithItsTime() throws Exception {
        Playlist list = playlist(3);
        list.setCurrentIndex(1);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        // The save records the time, so the loaded timestamp must fall between before and the
        // moment of the check.
        new Playlist.PlaylistLoader(list).save(context, "rules.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "rules.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isSameAs(list));
        // The loaded list is a new object: isSameAs holds but matches does not.
        assertFalse("another object", loaded.matches(list));
        assertEquals(3, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(list.title, loaded.title);
        assertEquals(list.name, loaded.name);
        assertTrue(AudioItem.areSame(list.getItem(2), loaded.getItem(2)));
        assertEquals(AudioItem.SourceType.ASSET, loaded.getItem(0).type);

        try {
            // A missing file throws FileNotFoundException, rather than marking the loader as
            // failed.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail("a missing file");
        } catch (FileNotFoundException expected) {
        }
        // A file that is not JSON marks the loader as failed, and then createPlaylist returns
        // null.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        broken.load(context, "broken.json");
        assertTrue(broken.hasFailed());
        assertNull(broken.createPlaylist(context));
    }
}
