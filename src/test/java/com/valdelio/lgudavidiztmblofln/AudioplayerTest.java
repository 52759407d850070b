/*
 * Drives the Audioplayer activity under Robolectric and checks what its list shows, how taps and
 * long presses play a track or show its tags, and how its grid picks a column count. setUp clears
 * the shared state that would otherwise carry between tests: local broadcast receivers, the
 * current playlist held by the playlist manager and by AudioService, and the cache map registered
 * under the activity's cache file name. It then builds one AudioCacheService and hands its binder
 * to bindService, so the activity and the assertions share one cache. start launches the activity
 * and runs the worker services it starts except FileDownloader, and list and titles read the
 * rendered rows. Playback and tag reads are faked with Robolectric's media shadows, keyed by data
 * source.
 */
package com.valdelio.lgudavidiztmblofln;

import static com.valdelio.lgudavidiztmblofln.TestServices.app;
import static com.valdelio.lgudavidiztmblofln.TestServices.idle;
import static com.valdelio.lgudavidiztmblofln.TestServices.runStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Track URIs the tests expect in the bundled playlist, in this order; the media shadows and
     * the cache lookups are keyed by these exact strings.
     */
    private static final String FIRST = "https://example.com/audio/first-track.mp3";
    private static final String SECOND = "https://example.com/audio/second-track.mp3";

    /**
     * Built in setUp and registered as the binding for AudioCacheService, so what the activity
     * does to the cache shows up here.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Done first so services from an earlier test cannot answer this test's broadcasts.
        TestServices.forgetEarlierReceivers();
        // The playlist is static state, so it is reset to make start load a playlist instead of
        // reusing one set before this test.
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Reset before the service is built, so its creation sees no map carried over under the
        // activity's cache file name.
        AudioCacheService.registerCacheMap(Audioplayer.CACHE_FILENAME, null);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Without this, the activity's bindService would get no binder under Robolectric; with it,
        // the activity binds to the same instance as cache.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), cache.onBind(null));
    }

    /** Starts the launcher activity and runs the services it starts, downloads left out. */
    private Audioplayer start() throws Exception {
        // setup drives the activity through create, start and resume, so it has asked for its
        // playlist by the time it returns.
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // Skipping FileDownloader means nothing is fetched, and each test decides for itself which
        // files the cache holds.
        runStarted(FileDownloader.class);
        return activity;
    }

    private static RecyclerView list(Audioplayer activity) {
        // Idling first lets posted work, such as the playlist load, reach the adapter before the
        // rows are read.
        idle();
        // Assumes the list is the first child of the content view.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> titles(Audioplayer activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        // Only the laid-out children are read, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is a single TextView holding the track title.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /** The start the README names: the screen lists the bundled playlist, then the saved one. */
    @Test
    public void startListsThePlaylist() throws Exception {
        List<String> shown = titles(start());
        System.out.println("Audioplayer lists: " + String.join(", ", shown));
        assertEquals(Arrays.asList("First track", "Second track"), shown);
        // Kept so the second start can show it read back the same saved playlist and did not build
        // a new one.
        String firstId = AudioService.getPlaylist().playlistId;

        // Clearing the in-memory playlist makes the second start load it from the saved file.
        Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        shown = titles(start());
        assertEquals(Arrays.asList("First track", "Second track"), shown);
        assertEquals(firstId, AudioService.getPlaylist().playlistId);
    }

    @Test
    public void wideScreenGetsMoreColumns() {
        // A base of 2 columns for the reference width.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app(), 2);
        RecyclerView view = new RecyclerView(app());
        // Set directly, so the manager measures this view without an activity.
        manager.recyclerViewRef = new WeakReference<>(view);
        int width = DisplayHelper.getReferenceWidth(app());
        view.layout(0, 0, width, 100);
        // At the reference width the count stays at the base of 2.
        assertEquals(2, manager.computeSpanCount(2));
        view.layout(0, 0, 2 * width, 100);
        // Doubling the width doubles the count from 2 to 4.
        assertEquals(4, manager.computeSpanCount(2));
    }

    /** A landscape screen is wider than the reference, so the list gets 3 columns, and keeps them. */
    @Test
    @Config(qualifiers = "land")
    public void reattachedListKeepsItsColumns() {
        RecyclerView list = list(Robolectric.buildActivity(Audioplayer.class).setup().get());
        GridLayoutManager manager = (GridLayoutManager) list.getLayoutManager();
        assertEquals(3, manager.getSpanCount());
        ViewGroup content = (ViewGroup) list.getParent();
        // Removing and re-adding the list runs its detach and attach steps again; the check below
        // shows they leave the count at 3.
        content.removeView(list);
        content.addView(list);
        idle();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void tapPlaysTheTrackOrShowsTheLoadError() throws Exception {
        Audioplayer activity = start();
        // FIRST gets a 1000 ms duration with no preparation delay, so it can play; SECOND throws
        // when opened, with the message the toast must show.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addException(DataSource.toDataSource(SECOND), new IOException("cannot open"));

        // Rows follow playlist order: row 0 is FIRST and row 1 is SECOND.
        list(activity).getChildAt(0).performClick();
        idle();
        assertEquals("First track", activity.getTitle().toString());
        assertTrue(AudioService.getPlaying().player.isPlaying());
        // Playing a track that is not cached also queues it in the cache.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(FIRST).status);

        list(activity).getChildAt(1).performClick();
        idle();
        assertEquals("cannot open", ShadowToast.getTextOfLatestToast());
        // The failed track leaves the title on the track that was already playing.
        assertEquals("First track", activity.getTitle().toString());
    }

    @Test
    public void tapPlaysTheCachedFile() throws Exception {
        Audioplayer activity = start();
        // With FIRST pinned, the media info is registered for its cached path rather than its URI,
        // so playback only succeeds if the player opens that file.
        cache.setItemPinned(FIRST, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getItemPath(FIRST)), new ShadowMediaPlayer.MediaInfo(1000, 0));

        list(activity).getChildAt(0).performClick();
        idle();
        assertTrue(AudioService.getPlaying().player.isPlaying());
        // isPending false shows the tap queued nothing more for a track it played from the cache.
        assertFalse(cache.isPending(FIRST));
    }

    /** Waits for the tag read on its own thread to post its answer. */
    private static void awaitInfo(Audioplayer activity) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about 2 seconds, and stops when the dialog is shown or
        // any toast appears, since the read ends in one or the other; idling each round lets the
        // posted result run.
        for (int i = 0; i < 100 && !activity.infoDialogShown && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void longPressShowsTheTags() throws Exception {
        Audioplayer activity = start();
        // storedFile gives FIRST a file in the cache, so the long press reads tags from a local
        // path, and the fake metadata is keyed by that path.
        String path = AudioCacheServiceTest.storedFile(cache, FIRST).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        list(activity).getChildAt(0).performLongClick();
        awaitInfo(activity);
        assertTrue(activity.infoDialogShown);
        assertEquals("An artist", activity.infoArtist);
        // No album was registered, so the field is the empty string rather than null.
        assertEquals("", activity.infoAlbum);
        assertEquals("1999", activity.infoYear);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(activity.infoDialogShown);

        // No local or cached file: title and path only.
        list(activity).getChildAt(1).performLongClick();
        // Idling is enough here: with no file, the dialog is shown without a read on another
        // thread.
        idle();
        assertTrue(activity.infoDialogShown);
        assertEquals("Second track", activity.infoTitle);
        assertEquals(SECOND, activity.infoPath);
        assertEquals("", activity.infoArtist);
    }

    @Test
    public void failedTagReadShowsAToast() throws Exception {
        Audioplayer activity = start();
        String path = AudioCacheServiceTest.storedFile(cache, FIRST).getPath();
        // Keyed by data source, so opening the stored path throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("bad file"));

        list(activity).getChildAt(0).performLongClick();
        awaitInfo(activity);
        assertEquals(app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed read shows the toast and no dialog.
        assertFalse(activity.infoDialogShown);
    }

    @Test
    public void nullTrackInfoLeavesEmptyFields() {
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // The callback is called directly with no tag info: the path still comes from the item,
        // the tag fields are empty, and the dialog is shown anyway.
        new Audioplayer.TrackInfoDialogCallback(activity, new AudioItem("A title", "/a/path")).onTrackInfo(null);
        assertEquals("", activity.infoArtist);
        assertEquals("/a/path", activity.infoPath);
        assertTrue(activity.infoDialogShown);
    }

    @Test
    public void audioIntentReceiverIsRegisteredAndIgnoresIntents() {
        Intent noisy = new Intent("android.media.AUDIO_BECOMING_NOISY").setPackage(app().getPackageName());
        // setPackage limits the query to this app, so exactly one receiver must be declared for
        // the noisy action.
        assertEquals(1, app().getPackageManager().queryBroadcastReceivers(noisy, 0).size());
        new AudioIntentReceiver().onReceive(app(), noisy);
        // Handling the broadcast starts no service.
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
