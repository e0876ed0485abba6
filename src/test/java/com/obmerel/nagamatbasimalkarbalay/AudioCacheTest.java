/*
 * Tests the audio cache through the track context menu and through AudioCacheService's start
 * actions, against a local HttpServer that serves a fixed 40000-byte body. The request path
 * chooses how the server behaves, a request counter proves when nothing was fetched, and every
 * ERROR broadcast is collected in errors. launch() points the playlist's remote row at this
 * server. Each test then checks CacheItem states, files on disk and the saved audio_cache.dat map.
 * Two latches let one test cancel a transfer partway through.
 */
package com.obmerel.nagamatbasimalkarbalay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads through the track context menu, and the audio cache's files. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every intent extra key; it is joined with FROM_URI, TO_PATH or ERROR_MESSAGE.
     */
    private static final String EXTRA = "com.obmerel.nagamatbasimalkarbalay.extra.";
    private static final byte[] TRACK = new byte[40000];
    static {
        // The bytes vary with their offset, so if the downloaded file has a chunk missing,
        // repeated or moved, assertArrayEquals catches it.
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) (i * 31);
    }
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server gets, 404s included, so a test can prove that no request was
     * made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opens once the slow path has flushed its first 8192 bytes, which means a transfer is
     * running.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Lets the slow path finish its body; tearDown also counts it down so that no handler is left
     * waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * The ERROR_MESSAGE of each error broadcast, in the order they arrive.
     */
    private final List<String> errors = new ArrayList<>();
    private HttpServer server;
    private Host host;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Environment.getExternalStorageState then reports MEDIA_MOUNTED for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // /missing.mp3 answers 404, /page.mp3 is HTML, /slow.mp3 waits after its first part
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if ("/missing.mp3".equals(path)) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // page.mp3 returns the same 200 body as the others, so only its text/html type sets it
            // apart.
            exchange.getResponseHeaders().set("Content-Type", "/page.mp3".equals(path) ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, even though the slow path sends it in two
            // parts.
            exchange.sendResponseHeaders(200, TRACK.length);
            OutputStream body = exchange.getResponseBody();
            body.write(TRACK, 0, 8192);
            body.flush();
            if ("/slow.mp3".equals(path)) {
                firstPartSent.countDown();
                try {
                    // The wait is capped at 10 s, so if nobody releases it the handler still ends.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            body.write(TRACK, 8192, TRACK.length - 8192);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.AudioCache.broadcast.ERROR");
        // Every category an intent carries must appear in the filter, so CATEGORY_DEFAULT is
        // listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The slow handler is released before stop so that it is not still blocked when the server
        // shuts down.
        release.countDown();
        server.stop(0);
    }

    /** Launches the app with the remote track (position 2) served from here at that path. */
    private void launch(String path) {
        host = Host.launch(null);
        url = address(path);
        // Row 2 is the remote track; pointing its url here makes its downloads hit this server.
        host.playlist().getItem(2).url = url;
    }

    private String address(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void start(String action, String fromUri) {
        app.startService(new Intent("com.obmerel.nagamatbasimalkarbalay.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", fromUri));
        // Pumping lets the service run the action before the caller makes its assertions.
        host.pump();
    }

    @Test
    public void downloadCachesTheTrackAndItStaysCached() throws Exception {
        launch("/track.mp3");
        // Group 12 on row 2 downloads the remote track; pump runs the whole transfer before
        // context returns.
        assertTrue(host.context(12, 2));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(url).state);
        assertTrue(cache().isCached(url));
        File file = new File(cache().getItemPath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // the service saved the cache when the download ended
        assertEquals(file.getPath(), AudioCacheMap.load(app, "audio_cache.dat").getPath(url));
        // asked again, the file is already there and the download notification goes away
        host.context(12, 2);
        // The second request finds the file already there and ends the foreground state.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        // back in the app, CacheSyncTask finds the file still there
        host.restart();
        assertTrue(cache().isCached(url));
    }

    @Test
    public void downloadThenPlayPlaysTheDownloadedFile() {
        launch("/track.mp3");
        // Group 11 downloads and then plays; isStreaming false shows that the player used the
        // local file.
        host.context(11, 2);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertEquals(url, player.getCurrentItem().url);
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        launch("/track.mp3");
        // The item is chosen without a pump, so the download stays QUEUED and its work has not yet
        // run.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        host.activity().onContextItemSelected(download);
        assertEquals(CacheItem.CacheState.QUEUED, cache().getItem(url).state);
        host.context(13, 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);
        assertFalse(cache().isCached(url));
        // Zero requests proves that the cancel came before any transfer started.
        assertEquals(0, requests.get());
    }

    @Test
    public void cancelStopsTheTransferThatRuns() throws Exception {
        url = address("/slow.mp3");
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.obmerel.nagamatbasimalkarbalay.FileDownloader.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the last part of the action, so results reads like [CANCELLED].
                results.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        File file = new File(app.getFilesDir(), "slow.mp3");
        // the system runs this downloader's worker thread on its own
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "TO_PATH", file.getPath()), 0, 1);
        // The cancel is sent only after the first 8192 bytes have arrived, so it reaches a
        // transfer already under way.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent("com.obmerel.nagamatbasimalkarbalay.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // Even once the server sends the rest, the downloader must still report CANCELLED and not
        // DOWNLOADED.
        release.countDown();
        // Polls for up to about 10 s in 10 ms steps, idling the main looper each time so that
        // local broadcasts are delivered.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[CANCELLED]", results.toString());
        // A cancelled transfer leaves no partial file.
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        launch("/track.mp3");
        host.context(12, 2);
        File file = new File(cache().getItemPath(url));
        assertTrue(file.exists());
        // Group 19 on row 2 deletes the downloaded file.
        host.context(19, 2);
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
    }

    @Test
    public void theActivityCacheFileIsMergedIntoTheSharedOne() throws Exception {
        String old = "http://localhost/old.mp3";
        // Writes a map that holds one cached entry under the activity's file name,
        // Audio31332_cache.dat.
        AudioCacheMap activityCache = new AudioCacheMap(10, null);
        activityCache.setPath(old, "/sdcard/old.mp3");
        activityCache.setCached(old, true);
        activityCache.save(app, "Audio31332_cache.dat");

        launch("/track.mp3");
        assertTrue(cache().isCached(old));
        assertEquals("/sdcard/old.mp3", cache().getItemPath(old));
        // Once merged, the activity's file is deleted and the service uses audio_cache.dat alone.
        assertFalse(app.getFileStreamPath("Audio31332_cache.dat").exists());
        assertEquals("audio_cache.dat", cache().currentFilename);
    }

    @Test
    public void theSavedCacheIsReloadedInANewProcess() {
        launch("/track.mp3");
        host.context(12, 2);
        AudioCacheService before = cache();
        String path = before.getItemPath(url);
        // Destroying the activity and then pumping lets the started services stop and be unbound.
        host.controller.pause().stop().destroy();
        host.pump();

        // Clears the in-memory cache kept for audio_cache.dat, as a new process would start
        // without it, so the next launch has to read the file.
        AudioCacheService.putCache("audio_cache.dat", null);
        launch("/track.mp3");
        assertNotSame(before, cache());
        assertTrue(cache().isCached(url));
        assertEquals(path, cache().getItemPath(url));
    }

    @Test
    public void startActionsDownloadSaveDeleteAndLoad() throws Exception {
        launch("/track.mp3");
        start("DOWNLOAD", url);
        String path = cache().getItemPath(url);
        assertTrue(cache().isCached(url));

        // The file is deleted so that SAVE_CACHE has to write it again from memory.
        assertTrue(app.getFileStreamPath("audio_cache.dat").delete());
        start("SAVE_CACHE", null);
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));

        start("DELETE", url);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(url));

        // an entry written to the file by someone else is read; the entries in use stay as they are
        AudioCacheMap file = AudioCacheMap.load(app, "audio_cache.dat");
        file.setIndex("http://localhost/other.mp3", 7);
        file.save(app, "audio_cache.dat");
        start("LOAD_CACHE", null);
        assertEquals(7, cache().getItem("http://localhost/other.mp3").index);
        assertFalse(cache().isCached(url));
    }

    @Test
    public void refusedDownloadsLeaveNothingCached() {
        launch("/missing.mp3");
        errors.clear();
        host.context(12, 2);
        // A 404 ends in ERROR and leaves no file at the item's path.
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
        assertFalse(new File(cache().getItemPath(url)).exists());

        host.playlist().getItem(2).url = url = url.replace("missing", "page");
        host.context(12, 2);
        assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
        assertFalse(new File(cache().getItemPath(url)).exists());
        // Exactly one error message for each refused download, in order: the 404, then the HTML
        // type.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("404"));
        assertTrue(errors.get(1), errors.get(1).contains("text/html"));

        // offline, nothing is asked of the server
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.playlist().getItem(2).url = url = url.replace("page", "track");
        host.context(12, 2);
        // Offline, no cache item is created, and the count stays at the two earlier requests.
        assertFalse(cache().hasItem(url));
        assertEquals(2, requests.get());
    }
}
