/*
 * Sends Audioplayer_1595230356_9a34034c80_PlaylistManager its SAVE, LOAD, EXPAND and CANCEL
 * intents and checks the broadcasts, the status it persists and the current playlist it holds.
 * Each request is handled at once on the test thread through TestServices.handle. Every matching
 * broadcast lands in results in order, so last names the outcome of the latest request. The
 * current playlist is static state: setUp clears it, and tests set it directly when they need
 * something to save or expand.
 */
package com.valdelio.lgudavidiztmblofln;

import static com.valdelio.lgudavidiztmblofln.TestServices.app;
import static com.valdelio.lgudavidiztmblofln.TestServices.handle;
import static com.valdelio.lgudavidiztmblofln.TestServices.idle;
import static com.valdelio.lgudavidiztmblofln.TestServices.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use the shorter PlaylistManager prefix, while broadcasts use the longer name
     * below; both must match the service's strings exactly.
     */
    private static final String EXTRA = "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.";
    private static final String BROADCAST =
            "com.valdelio.lgudavidiztmblofln.Audioplayer_1595230356_9a34034c80.PlaylistManager.broadcast.";

    private List<Intent> results;

    @Before
    public void setUp() throws Exception {
        TestServices.forgetEarlierReceivers();
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(null);
        // Registered after the receivers are cleared, so only this test's broadcasts are recorded.
        results = listen(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
    }

    private static Intent request(String action, String filename) {
        // Names the service class, so handle can build the right service from the intent.
        return new Intent(Audioplayer_1595230356_9a34034c80_PlaylistManager.getActionPrefix() + "action." + action,
                null, app(), Audioplayer_1595230356_9a34034c80_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand(String filename) {
        // SAVE_AFTER_EXPANDING makes each expansion end with a save, which is why the status reads
        // SAVED afterwards.
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * One entry in each parallel list, so files, titles, descriptions and trackTypes all stay the
     * same length.
     */
    private static Playlist playlistOf(String file) {
        Playlist playlist = new Playlist(new Playlist.PlaylistStore(), app());
        playlist.files.add(file);
        playlist.titles.add("Title of " + file);
        playlist.descriptions.add("");
        playlist.trackTypes.add("audio/ogg");
        return playlist;
    }

    private static PlaylistStatus status() {
        return Audioplayer_1595230356_9a34034c80_PlaylistManager.readStatus(app());
    }

    private String last() {
        // Strips the broadcast prefix, so the full PLAYLIST_SAVED action comes back as just
        // PLAYLIST_SAVED.
        return results.get(results.size() - 1).getAction().substring(BROADCAST.length());
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        // With no current playlist, SAVE broadcasts ERROR and persists ERROR_SAVING.
        handle(request("SAVE", "list.save"));
        assertEquals("ERROR", last());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(playlistOf("/music/a.ogg"));
        handle(request("SAVE", "list.save"));
        assertEquals("PLAYLIST_SAVED", last());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app().getFileStreamPath("list.save").exists());
    }

    @Test
    public void loadReadsTheSavedPlaylist() throws Exception {
        Playlist saved = playlistOf("/music/b.ogg");
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(saved);
        // Saved under list.load and then cleared, so the load below can only get the playlist from
        // the file.
        handle(request("SAVE", "list.load"));
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(null);

        handle(Audioplayer_1595230356_9a34034c80_PlaylistManager.createLoadIntent(app(), "list.load"));
        assertEquals("PLAYLIST_LOADED", last());
        // The loaded broadcast carries the saved playlist's id.
        assertEquals(saved.playlistId, results.get(results.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1595230356_9a34034c80_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.files, loaded.files);
        assertEquals(saved.titles, loaded.titles);
        assertEquals(PlaylistStatus.FRESH, status());
        // Loading also hands the same instance to AudioService.
        assertSame(loaded, AudioService.getPlaylist());
    }

    @Test
    public void missingStaleOrBadFilesAreNotLoaded() throws Exception {
        handle(Audioplayer_1595230356_9a34034c80_PlaylistManager.createLoadIntent(app(), "list.missing"));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        // A missing file gives PLAYLIST_NOT_LOADED with NOT_FOUND in its status extra.
        assertEquals("NOT_FOUND", results.get(results.size() - 1).getStringExtra(EXTRA + "STATUS"));

        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(playlistOf("/music/c.ogg"));
        handle(request("SAVE", "list.old"));
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so the load
        // finds it STALE.
        Thread.sleep(20);
        handle(request("LOAD", "list.old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status());

        try (FileOutputStream out = app().openFileOutput("list.bad", 0)) {
            // A cut-off JSON object, so parsing fails and the status becomes ERROR_LOADING.
            out.write("{\"id\":".getBytes());
        }
        handle(Audioplayer_1595230356_9a34034c80_PlaylistManager.createLoadIntent(app(), "list.bad"));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandAppendsTheBundledEntriesOnceAndSaves() throws Exception {
        handle(expand("list.expand"));
        // Expanding with no current playlist fails.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        Playlist current = playlistOf("https://example.com/audio/second-track.mp3");
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(current);
        // Expanding twice: bundled entries already present are not added again, so SECOND stays
        // once and FIRST is appended once after it.
        handle(expand("list.expand"));
        handle(expand("list.expand"));
        assertEquals(Arrays.asList("https://example.com/audio/second-track.mp3", "https://example.com/audio/first-track.mp3"),
                Audioplayer_1595230356_9a34034c80_PlaylistManager.getCurrentPlaylist().files);
        assertEquals("First track", AudioService.getPlaylist().titles.get(1));
        assertEquals(PlaylistStatus.SAVED, status());
        // The save after expanding broadcasts last, so EXPANDED is second to last.
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", results.get(results.size() - 2).getAction());

        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(null);
        // Reloading from the file shows the save kept both entries.
        handle(Audioplayer_1595230356_9a34034c80_PlaylistManager.createLoadIntent(app(), "list.expand"));
        assertEquals(2, Audioplayer_1595230356_9a34034c80_PlaylistManager.getCurrentPlaylist().files.size());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() throws Exception {
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(playlistOf("/music/d.ogg"));
        Intent load = Audioplayer_1595230356_9a34034c80_PlaylistManager.createLoadIntent(app(), "list.cancel");
        // Built with the load intent, so this one instance receives the cancel and then the work,
        // as queued intents would.
        Audioplayer_1595230356_9a34034c80_PlaylistManager manager =
                Robolectric.buildService(Audioplayer_1595230356_9a34034c80_PlaylistManager.class, load).create().get();
        // The cancel goes through onStartCommand before anything is handled; the load and the
        // expansion after it both end cancelled.
        manager.onStartCommand(request("CANCEL", null), 0, 1);
        manager.onHandleIntent(load);
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        manager.onHandleIntent(expand("list.cancel"));
        // Idles so the ERROR broadcast for the cancelled expansion is delivered.
        idle();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("ERROR", last());
        assertFalse(Audioplayer_1595230356_9a34034c80_PlaylistManager.isLoadingOrExpanding(app()));

        // An empty file name fails as a load error.
        handle(request("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        // Writing EXPANDING straight into the STATUS preference shows both queries read that key,
        // and that EXPANDING counts for both.
        app().getSharedPreferences("com.valdelio.lgudavidiztmblofln.Audioplayer_1595230356_9a34034c80.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(Audioplayer_1595230356_9a34034c80_PlaylistManager.isLoadingOrExpanding(app()));
        assertTrue(Audioplayer_1595230356_9a34034c80_PlaylistManager.isSavingOrExpanding(app()));
    }
}
