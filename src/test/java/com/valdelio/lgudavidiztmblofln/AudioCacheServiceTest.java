/*
 * Robolectric tests for AudioCacheService, the worker services AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater, and AudioCacheMap's own load and save. Each test starts from a freshly
 * created service and arranges files in app-private storage through saveMap or storedFile. It then
 * drives the service by direct calls or start intents, and checks the broadcasts collected through
 * listen and the files or maps left behind.
 */
package com.valdelio.lgudavidiztmblofln;

import static com.valdelio.lgudavidiztmblofln.TestServices.app;
import static com.valdelio.lgudavidiztmblofln.TestServices.handle;
import static com.valdelio.lgudavidiztmblofln.TestServices.idle;
import static com.valdelio.lgudavidiztmblofln.TestServices.listen;
import static com.valdelio.lgudavidiztmblofln.TestServices.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, extra and broadcast name used below, e.g. P + "extra.FILENAME".
     */
    static final String P = "com.valdelio.lgudavidiztmblofln.";

    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        TestServices.forgetEarlierReceivers();
        // A new service per test, created so that its onCreate has run before any call.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * Writes a map whose keys are all READY, using an uncancelled flag so the save goes through.
     */
    static void saveMap(String filename, String... keys) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (String key : keys) {
            map.setStatus(key, CacheItem.Status.READY);
        }
        map.save(app(), filename, new CancelFlag());
    }

    /**
     * Reads a file into a fresh map; throws as load does, e.g. FileNotFoundException for a missing
     * file.
     */
    static AudioCacheMap loadMap(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app(), filename, new CancelFlag());
        return map;
    }

    /**
     * Calls onStartCommand directly, so the action is handled on the test thread; value may be
     * null.
     */
    private void start(String action, String extra, String value) {
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Waits for a FileDeleteTask's thread, then delivers its result. */
    static void awaitGone(File file) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, so about 2 s at most; the extra 50 ms lets the task
        // finish after the file has gone.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        idle();
    }

    static File storedFile(AudioCacheService service, String key) throws IOException {
        // Pinning makes the key stored, so getItemPath names its file; createNewFile must succeed,
        // which means no file was there already.
        service.setItemPinned(key, true);
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    /**
     * The first request has a null ONLY_IF_CHANGED value rather than true, so it saves; the
     * second, with true and nothing changed since, starts no worker.
     */
    @Test
    public void saveCacheWritesTheCurrentMapOnlyWhenChanged() throws Exception {
        List<Intent> saved = listen(P + "AudioCache.broadcast.SAVED");
        service.switchCache("save.cache", false);
        runStarted();
        service.setStatus("a", CacheItem.Status.READY);
        service.setStatus("b", CacheItem.Status.DOWNLOADED);
        start("SAVE_CACHE", "ONLY_IF_CHANGED", null);
        runStarted();
        assertEquals(1, saved.size());
        AudioCacheMap map = loadMap("save.cache");
        assertTrue(map.hasItem("a"));
        // b keeps the DOWNLOADED status it was given rather than READY.
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("b").status);

        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /**
     * "meanwhile" is added after switchCache but before the loader runs, and it must survive the
     * merge with the two stored keys.
     */
    @Test
    public void switchCacheLoadsTheFileAndKeepsItemsAddedMeanwhile() throws Exception {
        saveMap("switch.cache", "stored-1", "stored-2");
        List<Intent> results = listen(P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR");
        service.switchCache("switch.cache", true);
        service.setStatus("meanwhile", CacheItem.Status.QUEUED);
        runStarted();
        assertEquals(P + "AudioCache.broadcast.LOADED", results.get(0).getAction());
        assertTrue(service.hasItem("stored-1") && service.hasItem("stored-2") && service.hasItem("meanwhile"));

        // A LOAD_CACHE with no FILENAME starts a loader for the current file, switch.cache.
        start("LOAD_CACHE", "FILENAME", null);
        Intent reload = shadowOf(app()).getNextStartedService();
        assertEquals("switch.cache", reload.getStringExtra(P + "extra.FILENAME"));

        // A missing file leads to ERROR, the second result captured.
        service.switchCache("missing.cache", true);
        runStarted();
        assertEquals(P + "AudioCache.broadcast.ERROR", results.get(1).getAction());
    }

    /**
     * Switching away from left.cache before its load runs must not block that name: a later
     * LOAD_CACHE for it starts a loader again.
     */
    @Test
    public void aLoadEndingAfterASwitchAwayLetsItsNameLoadAgain() throws Exception {
        saveMap("left.cache", "k");
        AudioCacheService.registerCacheMap("other.cache", new AudioCacheMap());
        service.switchCache("left.cache", false);
        service.switchCache("other.cache", false);
        runStarted();
        start("LOAD_CACHE", "FILENAME", "left.cache");
        assertEquals("left.cache", shadowOf(app()).getNextStartedService().getStringExtra(P + "extra.FILENAME"));
    }

    /** The system destroys the worker while it writes the file. */
    public static class UpdaterDestroyedWhileSaving extends AudioCacheUpdater {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // onDestroy runs inside openFileOutput, so it lands after the save has begun and
            // before any byte is written.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    public static class SaverDestroyedWhileSaving extends AudioCacheSaver {
        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // The same destroy-while-writing hook, for AudioCacheSaver.
            onDestroy();
            return super.openFileOutput(name, mode);
        }
    }

    /**
     * Both workers must broadcast CANCELLED; the saver's map is registered first, because an
     * unregistered filename gives ERROR, as the last test shows.
     */
    @Test
    public void workersDestroyedWhileSavingReportCancelled() throws Exception {
        List<Intent> cancelled = listen(P + "AudioCacheUpdater.broadcast.CANCELLED", P + "AudioCacheSaver.broadcast.CANCELLED");
        handle(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app(), UpdaterDestroyedWhileSaving.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "destroyed.cache")
                .putExtra(P + "extra.KEY", "http://host/a.mp3")
                .putExtra(P + "extra.PATH", "/music/a.mp3"));
        AudioCacheService.registerCacheMap("destroyed.cache", new AudioCacheMap());
        handle(new Intent(app(), SaverDestroyedWhileSaving.class).putExtra(P + "extra.FILENAME", "destroyed.cache"));
        assertEquals(2, cancelled.size());
    }

    /**
     * MERGE_AND_DELETE loads merge.other into the current map, then removes the file through a
     * FileDeleteTask, hence awaitGone, and unregisters its map.
     */
    @Test
    public void mergeAndDeleteJoinsAnotherFile() throws Exception {
        service.switchCache("merge.cache", false);
        runStarted();
        service.setStatus("mine", CacheItem.Status.READY);
        saveMap("merge.other", "theirs");
        List<Intent> loaded = listen(P + "AudioCache.broadcast.LOADED");
        handle(new Intent(app(), AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "merge.other")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        awaitGone(app().getFileStreamPath("merge.other"));
        assertEquals("merge.other", loaded.get(0).getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.hasItem("mine") && service.hasItem("theirs"));
        assertFalse(app().getFileStreamPath("merge.other").exists());
        assertNull(AudioCacheService.getCacheMap("merge.other"));
    }

    /**
     * SET_DOWNLOADED writes straight into update.cache: the key gains its path and DOWNLOADED
     * status, and the other key stays.
     */
    @Test
    public void updaterMarksAKeyDownloadedInItsFile() throws Exception {
        saveMap("update.cache", "other");
        Intent update = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app(), AudioCacheUpdater.class)
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "update.cache")
                .putExtra(P + "extra.KEY", "http://host/a.mp3")
                .putExtra(P + "extra.PATH", "/music/a.mp3");
        List<Intent> results = listen(P + "AudioCacheUpdater.broadcast.SAVED", P + "AudioCacheUpdater.broadcast.ERROR");
        handle(update);
        AudioCacheMap map = loadMap("update.cache");
        assertTrue(map.isStored("http://host/a.mp3") && map.hasItem("other"));
        assertEquals("/music/a.mp3", map.getPath("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, map.getItem("http://host/a.mp3").status);

        // A copy of the request aimed at another file with KEY removed; it must fail with ERROR
        // and create no file.
        Intent noKey = new Intent(update).putExtra(P + "extra.AUDIO_CACHE_FILENAME", "update.none");
        noKey.removeExtra(P + "extra.KEY");
        handle(noKey);
        assertEquals(P + "AudioCacheUpdater.broadcast.ERROR", results.get(1).getAction());
        assertFalse(app().getFileStreamPath("update.none").exists());
    }

    /**
     * DELETE for a stored key deletes its file, drops the key from the stored items and reports
     * the path as TO_PATH.
     */
    @Test
    public void deleteRemovesTheStoredFile() throws Exception {
        File file = storedFile(service, "http://host/d.mp3");
        List<Intent> deleted = listen(P + "AudioCache.broadcast.DELETED");
        start("DELETE", "FROM_URI", "http://host/d.mp3");
        awaitGone(file);
        assertFalse(file.exists());
        assertFalse(service.isItemStored("http://host/d.mp3"));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundApiReachesTheCurrentMap() {
        // onBind(null) is enough here; the unchecked cast matches ServiceBinder's generic type.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
        List<Intent> changes = listen(P + "AudioCache.broadcast.STATUS_CHANGE");
        api.setStatus("http://host/s.ogg", CacheItem.Status.QUEUED);
        idle();
        // STATUS_CHANGE carries the key as FILE and the status by name.
        assertEquals("http://host/s.ogg", changes.get(0).getStringExtra(P + "extra.FILE"));
        assertEquals("QUEUED", changes.get(0).getStringExtra(P + "extra.STATUS"));

        // Not stored until pinned; pinning then keeps the .ogg ending in the file name, which
        // lives in the cache directory.
        assertFalse(api.isItemStored("http://host/s.ogg"));
        api.setItemPinned("http://host/s.ogg", true);
        assertTrue(api.isItemStored("http://host/s.ogg"));
        assertTrue(api.getItemFileName("http://host/s.ogg").endsWith(".ogg"));
        assertEquals(new File(service.getCacheDirectory(), api.getItemFileName("http://host/s.ogg")).getPath(),
                api.getItemPath("http://host/s.ogg"));
        api.setProgressWithStatus("http://host/s.ogg", 40, CacheItem.Status.DOWNLOADING);
        assertEquals(40, api.getCacheItem("http://host/s.ogg").progress);
        assertEquals(CacheItem.Status.DOWNLOADING, api.getCacheItem("http://host/s.ogg").status);
        // An unknown key is not an item, yet getCacheItem still answers, with status READY.
        assertFalse(api.hasItem("http://host/unknown"));
        assertEquals(CacheItem.Status.READY, api.getCacheItem("http://host/unknown").status);
    }

    /**
     * Item 1 has a real file and item 2 is only pinned; adding getDefaultCapacity more items
     * pushes both out, giving DELETED for 1 and ERROR for 2, whose file was never made.
     */
    @Test
    public void pastCapacityTheLeastRecentlyUsedStoredFilesGo() throws Exception {
        File first = storedFile(service, "http://host/1.mp3");
        service.setItemPinned("http://host/2.mp3", true);
        List<Intent> results = listen(P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR");
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setStatus("http://host/more" + i, CacheItem.Status.READY);
        }
        idle();
        assertFalse(first.exists());
        assertFalse(service.hasItem("http://host/1.mp3") || service.hasItem("http://host/2.mp3"));
        assertEquals(P + "AudioCache.broadcast.DELETED", results.get(0).getAction());
        assertEquals(P + "AudioCache.broadcast.ERROR", results.get(1).getAction());
    }

    /**
     * A flag cancelled before save writes no file, and one cancelled before load reads nothing.
     */
    @Test
    public void cancelledOrBadFilesAndEmptyNamesChangeNothing() throws Exception {
        CancelFlag cancelled = new CancelFlag();
        cancelled.cancel();
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus("k", CacheItem.Status.READY);
        map.save(app(), "cancelled.cache", cancelled);
        assertFalse(app().getFileStreamPath("cancelled.cache").exists());

        saveMap("cancel.load", "k");
        AudioCacheMap partial = new AudioCacheMap();
        partial.load(app(), "cancel.load", cancelled);
        assertFalse(partial.hasItem("k"));

        // A missing file throws FileNotFoundException from load itself.
        try {
            loadMap("no.such.cache");
            fail();
        } catch (FileNotFoundException expected) {
        }
        try (FileOutputStream out = app().openFileOutput("bad.cache", 0)) {
            out.write("not json\n".getBytes());
        }
        List<Intent> errors = listen(P + "AudioCacheLoader.broadcast.ERROR", P + "AudioCacheSaver.broadcast.ERROR");
        // Unparsable JSON, an empty filename and an unregistered saver filename each give one
        // ERROR; a CANCEL action to the saver gives none, so three in all.
        handle(new Intent(app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "bad.cache"));
        handle(new Intent(app(), AudioCacheLoader.class).putExtra(P + "extra.FILENAME", ""));
        handle(new Intent(app(), AudioCacheSaver.class).putExtra(P + "extra.FILENAME", "unregistered.cache"));
        handle(new Intent(P + "AudioCacheSaver.action.CANCEL", null, app(), AudioCacheSaver.class));
        assertEquals(3, errors.size());
        // A load that failed leaves no map registered under that name.
        assertNull(AudioCacheService.getCacheMap("bad.cache"));
    }
}
