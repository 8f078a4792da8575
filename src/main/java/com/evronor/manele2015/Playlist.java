package com.evronor.manele2015;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a screen, with the current position and the play order. Built from the screen's
 * resource arrays by {@link PlaylistExpander}, saved to and loaded from a JSON file by
 * {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** The track type that names a playlist file, which expansion replaces by its tracks. */
    static final String TYPE_PLAYLIST = "playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }


    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }


    /**
     * Why the list moves on: the user asked (MANUAL), or a track ended (AUTOMATIC).
     */
    public enum Advance { MANUAL, AUTOMATIC }


    public enum PlaylistSource { AUTOMATIC }

    /** The class name of the screen that owns the list. */
    public String id;
    /** The list's name; the folder path unless a title was given. */
    public String title;
    /** The assets folder of the list's asset tracks, "Radio<N>/radio_playlist_<K>". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, for the row of the current track. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    /** The folder path the list was built from, as folder. */
    public String name;

    // Only the Radio*_PlaylistManager classes read these descriptive fields: when one expands a
    // list again, it copies a few of them (Radio75976's and Radio75977's also source above) from
    // the list to its PlaylistExpander, Radio75980's into the expander's default* fields. Nothing
    // reads them on the expander: build() does not carry them (nor source) to the list it makes,
    // and the loader neither saves nor loads them. Nothing else sets them on a Playlist, so there
    // they are always null.
    public String description, author, imageUrl, category, baseUrl, creator, info, annotation, image, type,
            shortName, moreInfoUrl, infoUrl, artwork, created, version, updated, tracks, destination, extra,
            position, flags, mode, extras, date, icon, titleForCatalogue, urlForCatalogue, basePath, artist, album,
            genre, albumName, artistName, trackTitles, folderPath, url, location, origin, coverArt, sortOrder;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    private static Random random;

    /**
     * Sets up the random source that SHUFFLE picks tracks with.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        } // if no random source yet
    } // ensureInitialized()


    /**
     * A list is expandable when one of its entries is a playlist file that has to be read first.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equals(types[i]) && files[i].length() > 0) {
                return true;
            } // if a playlist file
        } // for each entry
        return false;
    } // isExpandable()


    public int size() {
        return items.size();
    } // size()


    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    } // isValidIndex()


    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    } // getItem()


    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    } // getUri()


    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    } // getCurrentIndex()


    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    } // setCurrentIndex()


    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    } // isCurrentIndex()


    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    } // getCurrentItem()


    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            } // if found
        } // for each item
        return -1;
    } // indexOf()


    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            } // if found
        } // for each item
        return -1;
    } // indexOf()


    /**
     * Moves back one track; from the first (or none) to the last.
     */
    public void previous() {
        int count = items.size();
        currentIndex = count == 0 ? -1 : (currentIndex > 0 ? currentIndex - 1 : count - 1);
    } // previous()


    /**
     * Moves on one track. A track that ended is repeated under ONE_TRACK. SHUFFLE picks another
     * track at random. In order, the end of the list goes back to the first track when the user
     * asked or under ALL_TRACKS, and otherwise leaves no current track (the player stops).
     */
    public void next(Advance advance) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        } // if empty
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        } // if repeating the track
        if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            ensureInitialized();
            if (isValidIndex(currentIndex)) {
                int index = random.nextInt(count - 1);
                currentIndex = index < currentIndex ? index : index + 1;
            } else {
                currentIndex = random.nextInt(count);
            } // if a track to move away from
            return;
        } // if shuffling
        int index = currentIndex + 1;
        if (index >= count) {
            index = (advance == Advance.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        } // if past the end
        currentIndex = index;
    } // next()


    /**
     * The same list (owner and folder), even when it is another object, e.g. the one loaded again
     * from file.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(folder, other.folder);
    } // isSameAs()


    /**
     * The very same object.
     */
    public boolean matches(Object other) {
        return this == other;
    } // matches()


    private static boolean equal(String first, String second) {
        return first == null ? second == null : first.equals(second);
    } // equal()


    /**
     * Builds a playlist from the track arrays (files, titles, descriptions, types). An entry of
     * type "playlist" is an M3U file read over http and replaced by its entries.
     */
    public static class PlaylistExpander {

        /** The list's folder path, which becomes its folder (and title). */
        public String name;
        /** The owner screen's class name, which becomes the list's id. */
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        /** The list's title when it is not the folder path. */
        public String title;

        // Descriptive fields that the managers set from the list they expand again (see Playlist).
        public String description, author, imageUrl, category, baseUrl, creator, info, annotation, image,
                type, shortName, moreInfoUrl, infoUrl, artwork, created, version, updated, tracks, destination, extra,
                position, flags, mode, extras, date, icon, basePath, artist, album, genre, albumName, artistName,
                trackTitles, folderPath, url, location, origin, coverArt, sortOrder, defaultAuthor,
                defaultDescription, defaultTitleForCatalogue, defaultUrlForCatalogue;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        } // PlaylistExpander()


        public PlaylistExpander(String id, String title) {
            ownerClassName = id;
            name = title;
            this.title = title;
        } // PlaylistExpander()


        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId,
                                          int typesId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        } // addTracks()


        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            } // if cancelled before starting
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                String type = at(types, i);
                if (TYPE_PLAYLIST.equals(type)) {
                    addPlaylistFile(files[i], at(descriptions, i));
                } else {
                    items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
                            AudioItem.SourceType.valueOf(type.toUpperCase(Locale.US))));
                } // if a playlist file
            } // for each entry
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            } // if not cancelled
            return this;
        } // addTracks()


        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.folder = name;
            playlist.name = name;
            playlist.title = title != null ? title : name;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            } // if an order
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            } // if a repeat mode
            playlist.items.addAll(items);
            return playlist;
        } // build()


        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        } // cancel()


        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        } // isCancelled()


        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        } // isPending()


        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        } // isRunning()


        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        } // at()


        /**
         * Adds the entries of an M3U file: "#EXTINF:<seconds>,<title>" names the next entry, and -1
         * seconds marks a live stream. An entry that is not a URL is an asset in the list's folder.
         * A file that cannot be read adds nothing.
         */
        private void addPlaylistFile(String fileUrl, String description) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                    String entryTitle = null;
                    boolean live = false;
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                            entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            AudioItem.SourceType entryType = live ? AudioItem.SourceType.STREAM
                                    : line.startsWith("http") ? AudioItem.SourceType.REMOTE : AudioItem.SourceType.ASSET;
                            items.add(new AudioItem(entryTitle != null ? entryTitle : line, line, description, entryType));
                            entryTitle = null;
                            live = false;
                        } // if an entry
                    } // for each line
                } finally {
                    connection.disconnect();
                } // try reading
            } catch (IOException e) {
                Log.w(TAG, "Unable to read the playlist file " + fileUrl, e);
            } // try the file
        } // addPlaylistFile()
    } // class PlaylistExpander


    /**
     * Saves a playlist to a JSON file in the app's files folder, with the time of saving, and reads
     * it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved (ms since the epoch). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject data;

        public PlaylistLoader() {
        } // PlaylistLoader()


        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        } // PlaylistLoader()


        /**
         * Reads the file; a missing file throws FileNotFoundException, a file that is not a saved
         * playlist makes hasFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = null;
            try {
                in = new FileInputStream(new File(context.getFilesDir(), filename));
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                } // for each line
                data = new JSONObject(text.toString());
                timestamp = data.getLong("timestamp");
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                Log.w(TAG, "Not a saved playlist: " + filename, e);
                data = null;
                finish(LoaderState.FAILED);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                } // if opened
            } // try reading
        } // load()


        /**
         * The playlist that load() read, or null if it read none.
         */
        public Playlist createPlaylist(Context context) {
            if (data == null) {
                return null;
            } // if nothing loaded
            try {
                Playlist loaded = new Playlist();
                loaded.id = data.optString("id", null);
                loaded.title = data.optString("title", null);
                loaded.folder = data.optString("folder", null);
                loaded.name = data.optString("name", null);
                loaded.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("title"), item.getString("uri"),
                            item.optString("description"), AudioItem.SourceType.valueOf(item.getString("type")));
                    loaded.items.add(audioItem);
                } // for each item
                loaded.setCurrentIndex(data.getInt("currentIndex"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Not a saved playlist", e);
                finish(LoaderState.FAILED);
                return null;
            } // try reading the data
        } // createPlaylist()


        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("name", playlist.name);
                json.put("currentIndex", playlist.currentIndex);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("title", audioItem.title);
                    item.put("uri", audioItem.uri);
                    item.put("description", audioItem.description);
                    item.put("type", audioItem.type.name());
                    items.put(item);
                } // for each item
                json.put("items", items);
                OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename));
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                } // try writing
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } // try saving
        } // save()


        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        } // hasFailed()


        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        } // isCancelled()


        public boolean isPending() {
            return state == LoaderState.PENDING;
        } // isPending()


        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        } // isRunning()


        /**
         * A cancel that came in meanwhile stays.
         */
        private void finish(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            } // if not cancelled
        } // finish()
    } // class PlaylistLoader


    /**
     * Takes the track at index out of the list and returns its location (null for an invalid
     * index). The current index follows its track; removing the current track leaves none current.
     */
    public String remove(int index) {
        if (!isValidIndex(index)) {
            return null;
        } // if invalid
        AudioItem removed = items.remove(index);
        if (currentIndex == index) {
            currentIndex = -1;
        } else if (currentIndex > index) {
            currentIndex--;
        } // if the current track moved
        return removed.uri;
    } // remove()
} // class Playlist
