/*
 * Checks AudioCacheMap under Robolectric by calling its setters and reading back its state, its
 * listener calls and its files on disk. Each test builds its own map from a size limit and a
 * delete callback, which is null where no deletion is expected. The two song URLs differ in path
 * but share the last segment song.mp3, which the file-name test uses to force numbering.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String SONG = "http://localhost:8000/a/song.mp3";
    private static final String OTHER_SONG = "http://localhost:8000/b/song.mp3";

    /** A status change tracks the URL and is told once; the other setters leave an untracked URL alone. */
    @Test
    public void statusChangesTrackTheUrlAndAreToldOnce() {
        // Size 10 keeps eviction out of this test, and no delete callback is given.
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> told = new ArrayList<>();
        // Records each notification as the URL plus the state, so the count and order can be
        // asserted.
        map.statusListener = (url, state) -> told.add(url + " " + state);

        // These two setters run before any setStatus; the assertion below shows they do not start
        // tracking the URL.
        map.setDownloaded(SONG, true);
        map.setFileName(SONG, "song.mp3");
        assertFalse(map.isTracked(SONG));

        map.setStatus(SONG, CacheItem.CacheState.QUEUED);
        // The repeated QUEUED must not notify again, so told ends with two entries, QUEUED then
        // PAUSED.
        map.setStatus(SONG, CacheItem.CacheState.QUEUED);
        // setStatusAt also stores a progress value, read back below as 1500.
        map.setStatusAt(SONG, 1500, CacheItem.CacheState.PAUSED);
        assertTrue(map.isTracked(SONG));
        assertEquals(1500, map.getItem(SONG).progress);
        assertEquals(2, told.size());
        assertEquals(SONG + " QUEUED", told.get(0));
        assertEquals(SONG + " PAUSED", told.get(1));
    }

    /** Merged items win, except over a downloaded item when they are not downloaded. */
    @Test
    public void mergeKeepsDownloadedItems() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // SONG is downloaded here but only queued in other; OTHER_SONG is the reverse; the third
        // URL exists only in other.
        map.setStatus(SONG, CacheItem.CacheState.DOWNLOADED);
        map.setDownloaded(SONG, true);
        map.setStatus(OTHER_SONG, CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(SONG, CacheItem.CacheState.QUEUED);
        other.setStatus(OTHER_SONG, CacheItem.CacheState.DOWNLOADED);
        other.setDownloaded(OTHER_SONG, true);
        other.setStatus("http://localhost:8000/new.mp3", CacheItem.CacheState.ERROR);

        map.merge(other);

        // Other's queued, not downloaded, SONG does not replace the local downloaded one.
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(SONG));
        // Other's downloaded item replaces the local queued one.
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getStatus(OTHER_SONG));
        // An item found only in other is added.
        assertEquals(CacheItem.CacheState.ERROR, map.getStatus("http://localhost:8000/new.mp3"));
    }

    /** A file name is the URL's last segment made safe, numbered while it is taken; a URL keeps its own. */
    @Test
    public void fileNamesAreUniqueAndKept() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(SONG, CacheItem.CacheState.QUEUED);
        // Storing the name now makes song.mp3 count as taken for the calls below.
        map.setFileName(SONG, map.createFileName(SONG));
        assertEquals("song.mp3", map.getFileName(SONG));
        // The same URL gets its stored name back, not a numbered one.
        assertEquals("song.mp3", map.createFileName(SONG));
        // A different URL with the same last segment gets _1 inserted before the extension.
        assertEquals("song_1.mp3", map.createFileName(OTHER_SONG));
        new File(map.getDirectory()).mkdirs();
        new File(map.getDirectory(), "my_song.mp3").createNewFile();
        // The file created above on disk also counts as taken: my%20song.mp3 becomes my_song.mp3,
        // already present, so _1 is added.
        assertEquals("my_song_1.mp3", map.createFileName("http://localhost:8000/my%20song.mp3"));
        // A URL with no path segment falls back to the name audio.
        assertEquals("audio", map.createFileName("http://localhost:8000"));
    }

    /** Past its size the map drops its eldest item and deletes that item's file. */
    @Test
    public void eldestItemIsDroppedWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 1, so a second tracked URL must evict the first; the callback records the URL, the
        // path and the third argument.
        AudioCacheMap map = new AudioCacheMap(1, (url, path, done) -> deleted.add(url + " " + path + " " + done));
        map.setStatus(SONG, CacheItem.CacheState.DOWNLOADED);
        map.setFileName(SONG, "song.mp3");
        map.setDownloaded(SONG, true);
        // The file is created so that the eviction's delete can be observed.
        File file = new File(map.getFilePath(SONG));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());

        // This second tracked URL pushes the map past its size of one.
        map.setStatus(OTHER_SONG, CacheItem.CacheState.QUEUED);

        assertFalse(map.isTracked(SONG));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        // The callback gets the evicted URL, its file path and true for this downloaded item.
        assertEquals(SONG + " " + file.getPath() + " true", deleted.get(0));
    }
}
