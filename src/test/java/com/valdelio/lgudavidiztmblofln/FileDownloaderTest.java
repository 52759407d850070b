/*
 * Runs AudioCacheService downloads against a local HttpServer and checks the stored files, the
 * cache statuses, and the broadcasts and notifications that follow. setUp fills 5000 bytes from a
 * fixed seed and serves them on a free port. Paths containing page come back as text/html, those
 * containing missing come back with status 404, and those containing slow send 1000 bytes and then
 * wait on the release latch before sending the other 4000. download hands the service its DOWNLOAD
 * intent directly. The service then starts a worker, which runStarted creates and runs on the test
 * thread. tearDown opens the latch, so a held response cannot outlast the test.
 */
package com.valdelio.lgudavidiztmblofln;

import static com.valdelio.lgudavidiztmblofln.AudioCacheServiceTest.P;
import static com.valdelio.lgudavidiztmblofln.TestServices.app;
import static com.valdelio.lgudavidiztmblofln.TestServices.idle;
import static com.valdelio.lgudavidiztmblofln.TestServices.listen;
import static com.valdelio.lgudavidiztmblofln.TestServices.runStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Filled from seed 7, so any lost, extra or reordered byte in the stored file fails the byte
     * comparison.
     */
    private final byte[] audio = new byte[5000];
    /**
     * Holds a slow response after its first 1000 bytes until it is counted down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestServices.forgetEarlierReceivers();
        new Random(7).nextBytes(audio);
        // Port 0 takes any free port; url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still sends the full body, so it is the status code, not a short body, that
            // has to fail the download.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(audio, 0, 1000);
                    out.flush();
                    // The wait is bounded at 10 seconds, so a test that never releases the latch
                    // still lets the handler finish.
                    release.await(10, TimeUnit.SECONDS);
                }
                // For slow paths this writes the remaining 4000 bytes from offset 1000; every
                // other path gets all 5000 bytes from offset 0.
                out.write(audio, path.contains("slow") ? 1000 : 0, path.contains("slow") ? 4000 : audio.length);
            } catch (Exception ignored) {
            }
        });
        server.start();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases any held handler before stopping, since stop(0) does not wait for exchanges to
        // end.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void download(String uri, Intent extras) {
        // FROM_URI is put after the extras, so extras passed in cannot replace the URI.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtras(extras)
                .putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    @Test
    public void downloadStoresTheServedBytes() throws Exception {
        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        final List<CharSequence> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read at each progress broadcast, while the download's notification is still
                // posted.
                shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }, progress);
        List<Intent> done = listen(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        String uri = url("a.mp3");
        download(uri, new Intent());
        // The item is QUEUED as soon as the start command returns, before any worker has run.
        assertEquals(CacheItem.Status.QUEUED, service.getCacheItem(uri).status);
        runStarted();

        String path = service.getItemPath(uri);
        assertEquals(uri, done.get(0).getStringExtra(P + "extra.FROM_URI"));
        assertEquals(path, done.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemStored(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        // The progress notification shows the stored file's name, not the URI.
        assertEquals(new File(path).getName(), shown.get(0).toString());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request for a stored URI is answered with ALREADY_IN_CACHE and no new
        // DOWNLOADED broadcast, so done ends with exactly 2 entries.
        download(uri, new Intent());
        runStarted();
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", done.get(1).getAction());
        assertEquals(2, done.size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void offlineStartsNothing() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the service treats the device as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The call returns false and neither starts a worker nor posts a foreground notification.
        assertFalse(service.download(url("a.mp3"), false, false, null));
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void refusedTypeOrErrorStatusLeavesNoFile() throws Exception {
        List<Intent> errors = listen(P + "AudioCache.broadcast.ERROR");
        // page.mp3 is refused for its content type despite status 200; missing.mp3 is refused for
        // its 404.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            String uri = url(name);
            download(uri, new Intent());
            runStarted();
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            // Neither failure leaves a partial file behind.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // Errors arrive in loop order, so index 0 is the content-type refusal and index 1 the 404.
        assertTrue(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        String uri = url("slow.mp3");
        download(uri, new Intent());
        // The worker's intent is taken here instead of through runStarted, so it can run on its
        // own thread and be cancelled partway.
        final Intent request = shadowOf(app()).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        // onHandleIntent blocks while the slow response is held, so it cannot run on the test
        // thread.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        File file = new File(request.getStringExtra(P + "extra.TO_PATH"));
        // Polls up to 250 times at 20 ms, about 5 seconds, until the first 1000 bytes are on disk.
        for (int i = 0; i < 250 && file.length() < 1000; i++) {
            Thread.sleep(20);
        }
        assertEquals(1000, file.length());
        // The cancel arrives through onStartCommand while onHandleIntent is still busy, as a
        // second start would.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 2);
        // Releasing the server lets the blocked read return, so the worker can notice the cancel
        // and stop.
        release.countDown();
        worker.join(10000);
        // Idles so the result the worker posted reaches the cache service before the status is
        // checked.
        idle();
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
    }

    @Test
    public void autoplayIntentIsSentWhenTheDownloadEnds() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(url("a.mp3"), new Intent().putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        runStarted();
        // The autoplay intent is the first broadcast sent through the application.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadForAnEarlierCacheFileIsWrittenThere() throws Exception {
        // Running the switch's work leaves earlier.cache as the current map when the download is
        // queued.
        service.switchCache("earlier.cache", false);
        runStarted();
        String uri = url("a.mp3");
        download(uri, new Intent());
        // Switching again before the worker runs makes the download finish under a different
        // current cache.
        service.switchCache("later.cache", false);
        List<Intent> done = listen(P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCache.broadcast.DOWNLOADED");
        runStarted();

        // The stored flag is read from the file of the map the download was queued under, not from
        // the current map.
        assertTrue(AudioCacheServiceTest.loadMap("earlier.cache").isStored(uri));
        assertEquals(P + "AudioCacheUpdater.broadcast.SAVED", done.get(0).getAction());
        // SAVED comes before DOWNLOADED: the result is written into that map's file, then
        // announced.
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", done.get(1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
