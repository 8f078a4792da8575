/*
 * Drives AudioCacheService end to end under Robolectric: intents go straight to onStartCommand,
 * the worker services it starts are built and run by hand, and results are checked through local
 * broadcasts, the service's cache state and files on disk. setUp starts an HTTP server on a free
 * port that answers every path with "data of " plus the path and records the request's Accept
 * header. A receiver collects every cache broadcast into broadcasts. tearDown destroys the
 * service, unregisters the receiver and stops the server.
 */
package com.evronor.manele2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * AudioCacheService started with its intents, its workers run as the system would run them, files
 * served by an HTTP server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes must match the action, broadcast and extra names the service uses; each test
     * appends the suffix.
     */
    private static final String ACTION = "com.evronor.manele2015.AudioCache.action.";
    private static final String BROADCAST = "com.evronor.manele2015.AudioCache.broadcast.";
    private static final String EXTRA = "com.evronor.manele2015.extra.";

    /**
     * Only services with these class names are run by runStartedServices; any other started
     * service goes to otherServices.
     */
    private static final List<String> WORKERS = Arrays.asList(FileDownloader.class.getName(),
            AudioCacheLoader.class.getName(), AudioCacheSaver.class.getName(),
            AudioCacheUpdater.class.getName());

    private HttpServer server;
    /**
     * Accept header of the latest request, checked in the autoplay test.
     */
    private String acceptHeader;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private final List<Intent> broadcasts = new ArrayList<>();
    /** Services started that are not the cache's workers (the autoplay target). */
    private final List<Intent> otherServices = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            byte[] body = ("data of " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A .html path is served as text/html and any other as audio/mpeg; a path starting
            // with /missing gets 404, but still with a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Every suffix the tests wait for must be registered here, or received() would poll its
        // full time and find nothing.
        for (String name : new String[] {"SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "CANCELLED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so the default category is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() runs onCreate; the tests then call onStartCommand directly on controller.get().
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    /**
     * Builds an explicit intent for the service with one string extra and passes start id 1.
     */
    private void start(AudioCacheService service, String action, String extra, String value) {
        service.onStartCommand(new Intent(ACTION + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value), 0, 1);
    }

    /**
     * Runs each worker service that was started, in order, on this thread, and delivers the
     * broadcasts that follow, until no service is left to start.
     */
    private void runStartedServices() throws Exception {
        // Runs pending main-looper tasks before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next recorded startService intent, so a service started by a worker
        // is picked up on a later pass.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (WORKERS.contains(name)) {
                Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                // The worker is built with the intent it was started with, and onHandleIntent runs
                // on the test thread, so its work is finished when the call returns.
                IntentService worker = Robolectric.buildService(type, started).create().get();
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(worker, started);
            } else {
                // Non-worker starts, such as the autoplay intent, are kept for assertions rather
                // than run.
                otherServices.add(started);
            }
            // Delivers what the worker posted, including its broadcasts, before the next start is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The broadcasts of this action so far, waiting up to 5 s for one (the delete runs off the main thread). */
    private List<Intent> received(String name) throws InterruptedException {
        List<Intent> found = new ArrayList<>();
        // Polls up to 500 times at 10 ms, idling the main looper each time, and returns every
        // match found on the first pass that finds any.
        for (int i = 0; i < 500 && found.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (intent.getAction().equals(BROADCAST + name)) {
                    found.add(intent);
                }
            }
            if (found.isEmpty()) {
                Thread.sleep(10);
            }
        }
        return found;
    }

    private String download(AudioCacheService service, String path) throws Exception {
        start(service, "DOWNLOAD", "FROM_URI", url(path));
        runStartedServices();
        // The path is returned whether or not the download succeeded; the failure test uses it to
        // check that no file exists.
        return service.getFilePath(url(path));
    }

    private static String read(String path) throws Exception {
        // Reads the whole file in one read and asserts that the read filled the array.
        byte[] data = new byte[(int) new File(path).length()];
        try (FileInputStream in = new FileInputStream(path)) {
            assertEquals(data.length, in.read(data));
        }
        return new String(data, "UTF-8");
    }

    @Test
    public void downloadPutsTheFileInTheCacheAndAutoplays() throws Exception {
        AudioCacheService service = controller.get();
        // The player intent is wrapped in a PendingIntent below; as it is not a worker, the test
        // only checks that it was started.
        Intent play = new Intent("play").setClassName(app, "com.evronor.manele2015.AudioService");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url("/a/song.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)), 0, 1);
        runStartedServices();

        List<Intent> downloaded = received("DOWNLOADED");
        assertEquals(1, downloaded.size());
        String path = downloaded.get(0).getStringExtra(EXTRA + "TO_PATH");
        // The file is named after the URL's last segment and placed in the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertEquals("data of /a/song.mp3", read(path));
        assertEquals("audio/*", acceptHeader);
        CacheItem item = service.getItem(url("/a/song.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The downloaded item ends up pinned; the failure test asserts that failed items do not.
        assertTrue(item.pinned);
        assertEquals(1, otherServices.size());
        assertEquals("play", otherServices.get(0).getAction());
    }

    @Test
    public void secondDownloadIsAlreadyInCache() throws Exception {
        AudioCacheService service = controller.get();
        String path = download(service, "/song.mp3");
        // No workers are run after this second request; the answer comes from the service itself.
        start(service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));

        List<Intent> already = received("ALREADY_IN_CACHE");
        assertEquals(1, already.size());
        assertEquals(path, already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // The second request started no worker.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue("the download notification goes", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = controller.get();
        String path = download(service, "/song.mp3");
        // No worker is run here; the DELETED broadcast, waited for by received, shows that the
        // delete finished.
        start(service, "DELETE", "FROM_URI", url("/song.mp3"));

        List<Intent> deleted = received("DELETED");
        assertEquals(1, deleted.size());
        assertEquals(path, deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isAvailable(url("/song.mp3")));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        AudioCacheService service = controller.get();
        String path = download(service, "/song.mp3");
        start(service, "SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStartedServices();
        assertEquals(1, received("SAVED").size());
        // The saved file outlives the service destroyed here; together with the next line, this
        // forces the new service to read it from disk.
        controller.destroy();
        // a new process holds no map in memory
        AudioCacheService.registerCache("test_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        start(controller.get(), "LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStartedServices();
        // Makes the loaded file's map the one queried below.
        controller.get().selectCache("test_cache.dat");

        assertTrue(controller.get().isAvailable(url("/song.mp3")));
        assertEquals(path, controller.get().getFilePath(url("/song.mp3")));
    }

    @Test
    public void preloadMergesTheFileAndDeletesIt() throws Exception {
        AudioCacheService service = controller.get();
        // Writes a separate cache file, sized like the service's cache and holding one queued URL,
        // for preload to read.
        File file = app.getFileStreamPath("old_cache.dat");
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        old.setStatus(url("/old.mp3"), CacheItem.CacheState.QUEUED);
        old.save(file);
        download(service, "/song.mp3");
        // After preload, both the file's queued URL and the newly downloaded one are present, so
        // the file is merged into the current cache, not swapped in for it.
        service.preload("old_cache.dat");
        runStartedServices();

        assertEquals(1, received("LOADED").size());
        assertTrue(service.isTracked(url("/old.mp3")));
        assertTrue(service.isAvailable(url("/song.mp3")));
        // Polls up to 500 times at 10 ms for the preloaded file to be removed.
        for (int i = 0; i < 500 && file.exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(file.exists());
    }

    @Test
    public void downloadFinishedAfterACacheSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = controller.get();
        // The download is queued while a_cache.dat is selected, and b_cache.dat is selected before
        // the worker runs.
        service.selectCache("a_cache.dat");
        start(service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));
        service.selectCache("b_cache.dat");
        runStartedServices();

        assertEquals(1, received("DOWNLOADED").size());
        // The current map, b, does not hold the URL; the finished download is read back from
        // a_cache.dat on disk.
        assertFalse(service.isTracked(url("/song.mp3")));
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("a_cache.dat"));
        assertTrue(saved.isAvailable(url("/song.mp3")));
        assertTrue(new File(saved.getFilePath(url("/song.mp3"))).exists());
    }

    @Test
    public void cancelStopsAQueuedDownload() throws Exception {
        AudioCacheService service = controller.get();
        start(service, "DOWNLOAD", "FROM_URI", url("/song.mp3"));
        // Takes the download worker's start intent without running it, so the cancel can arrive
        // first.
        Intent download = shadowOf(app).getNextStartedService();
        service.cancelDownload(url("/song.mp3"));
        // cancelDownload starts FileDownloader with its own intent, taken here.
        Intent cancel = shadowOf(app).getNextStartedService();

        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // The cancel goes through onStartCommand and the download straight to onHandleIntent, so
        // the cancel is handled before the download runs.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url("/song.mp3")).state);
        assertFalse(new File(service.getFilePath(url("/song.mp3"))).exists());
    }

    @Test
    public void refusedMimeTypeAndFailedDownloadLeaveNoFile() throws Exception {
        AudioCacheService service = controller.get();
        // The .html path is served as text/html and the /missing path gets 404; each must end in
        // ERROR, unpinned and with no file.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            assertFalse(new File(download(service, path)).exists());
            CacheItem item = service.getItem(url(path));
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.pinned);
        }
        // One ERROR broadcast per path, and no DOWNLOADED broadcast at all.
        assertEquals(2, received("ERROR").size());
        assertTrue(broadcasts.stream().noneMatch(i -> i.getAction().equals(BROADCAST + "DOWNLOADED")));
    }
}
