/*
 * Tests the tasks that load stream status and track tags, and the parser for a Shoutcast-style
 * status page. The tests run under Robolectric with task work forced inline, so each execute call
 * finishes its background step before returning. Results reach the callbacks only after the main
 * looper is idled. Callback results collect in the two lists, which JUnit 4 recreates empty for
 * each test because it makes a new instance per test.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Filled by listeners given as streamInfos::add; the tests read entries by index in the order
     * the tasks were executed.
     */
    private final List<StreamInfo> streamInfos = new ArrayList<>();
    /**
     * Filled by TrackInfoCallback method references; a null entry records a failed read.
     */
    private final List<TrackInfo> tags = new ArrayList<>();

    @Before
    public void runTasksInline() {
        // The task's background work runs on the calling thread inside execute(), but the listener
        // call is still posted to the main looper, so every test idles that looper before
        // asserting.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The status page's fields come in Shoutcast's order; the song title keeps its commas. */
    @Test
    public void statusPageFieldsAreReadInShoutcastOrder() {
        // Traced: the fields map to current 12, online 1, peak 40, max 100, unique 9 and bitrate
        // 128. Everything after the sixth comma is rejoined into the title, and &amp; is unescaped
        // to &.
        StreamInfo info = StreamInfoTask.parseStatusPage(
                "<html><body>12,1,40,100,9,128,Artist - Song, live &amp; loud</body></html>");
        assertEquals(1, info.online);
        assertEquals(12, info.currentListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, live & loud", info.getStreamTitle());
    }

    /** A page that is not a status page, a count that is not a number, or too few fields: no info. */
    @Test
    public void unreadableStatusPageGivesEmptyInfo() {
        // The three inputs are a body with no comma fields, "forty" in a count slot, and only six
        // fields with no title; assertSame shows empty() hands back one shared instance.
        assertSame(StreamInfo.empty(), StreamInfoTask.parseStatusPage("<html><body>Not found</body></html>"));
        assertSame(StreamInfo.empty(), StreamInfoTask.parseStatusPage("12,1,forty,100,9,128,Song"));
        assertSame(StreamInfo.empty(), StreamInfoTask.parseStatusPage("12,1,40,100,9,128"));
    }

    /**
     * The task asks the stream's server for /7.html as a browser would and hands the parsed page to
     * the listener; a page the server does not serve gives empty info.
     */
    @Test
    public void streamTaskReadsTheStatusPageOfTheStreamsServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only this path with a browser-like agent gets 200, so a pass proves the task turns
            // the stream URL into the server's /7.html and sends a Mozilla User-Agent.
            boolean page = exchange.getRequestURI().getPath().equals("/7.html")
                    && agent != null && agent.startsWith("Mozilla");
            byte[] body = "<html><body>3,1,5,50,2,64,Song</body></html>".getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer to send no body with the 404.
            exchange.sendResponseHeaders(page ? 200 : 404, page ? body.length : -1);
            if (page) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            new StreamInfoTask(streamInfos::add).execute(base + "/live/stream.mp3");
            // Because the first task already ran inline, its request is done; with no context
            // left, the second request is answered 404 and must yield empty info.
            server.removeContext("/");
            new StreamInfoTask(streamInfos::add).execute(base + "/live/stream.mp3");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopping in finally frees the port even when execute throws.
            server.stop(0);
        }
        assertEquals(2, streamInfos.size());
        StreamInfo info = streamInfos.get(0);
        assertEquals(1, info.online);
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("Song", info.getStreamTitle());
        assertSame(StreamInfo.empty(), streamInfos.get(1));
    }

    /** A server that does not answer: the task calls the listener's failure method, not onTrackInfoLoaded. */
    @Test
    public void streamTaskCallsOnErrorWhenTheServerDoesNotAnswer() throws Exception {
        int port;
        // The socket is opened only to learn a free port and is closed at once, so the later
        // connection finds nothing listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        List<String> failures = new ArrayList<>();
        new StreamInfoTask(new TrackInfoLoader.Listener() {
            @Override
            public void onTrackInfoLoaded(StreamInfo info) {
                streamInfos.add(info);
            }

            @Override
            public void onError() {
                failures.add("onError");
            }
        }).execute("http://localhost:" + port + "/live/stream.mp3");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, failures.size());
        assertEquals(0, streamInfos.size());
    }

    /**
     * An asset's tags go to a TrackInfoCallback ("" for a missing tag); a Listener gets empty stream
     * info, as a file has no stream status.
     */
    @Test
    public void assetTaskReadsTheTagsThroughTheDescriptor() throws Exception {
        // The shadow returns these tags only for a source equal to this one, so the task must set
        // the retriever's source from the same file descriptor with offset 0 and the full length.
        AssetFileDescriptor descriptor = openTrack();
        DataSource source = DataSource.toDataSource(descriptor.getFileDescriptor(), 0, descriptor.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");

        // The casts choose between the AssetInfoTask constructors, since a bare method reference
        // would not pick one.
        new AssetInfoTask((TrackInfoCallback) tags::add).execute(descriptor);
        // A fresh temp file with no registered tags; the Listener variant still gets empty stream
        // info.
        new AssetInfoTask((TrackInfoLoader.Listener) streamInfos::add).execute(openTrack());
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = tags.get(0);
        assertEquals("Song", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("", info.album);
        assertEquals("2015", info.year);
        assertSame(StreamInfo.empty(), streamInfos.get(0));
    }

    /** A remote file's tags are read from its URL; a file that cannot be read gives null. */
    @Test
    public void remoteTaskReadsTheTagsOfTheUrlAndGivesNullWhenUnreadable() {
        String url = "http://localhost:8000/Radio/track.mp3";
        // Tags for a URL are keyed by the plain URL string.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        String badUrl = "http://localhost:8000/Radio/missing.mp3";
        // This makes setting the bad URL as the retriever's source throw, which the task reports
        // as a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(badUrl),
                new IllegalArgumentException("not found"));

        new RemoteInfoTask((TrackInfoCallback) tags::add).execute(url);
        new RemoteInfoTask((TrackInfoCallback) tags::add).execute(badUrl);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, tags.size());
        assertEquals("Album", tags.get(0).album);
        assertNull(tags.get(1));
    }

    /**
     * Writes 64 zero bytes so the file has a non-zero length; the descriptor spans the whole file
     * from offset 0, and the file is deleted when the JVM exits.
     */
    private static AssetFileDescriptor openTrack() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                0, file.length());
    }
}
