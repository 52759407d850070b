/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each result as a local broadcast. Every step is also written as a status string to
 * shared preferences, so other components can query progress through the static helpers without
 * binding to the service. The static currentPlaylist is shared state: a successful load or expand
 * replaces it, and expand and save both read it, so a load or setCurrentPlaylist must come first.
 * Cancel intents are handled in onStartCommand on the main thread, which sets flags that the
 * worker checks after each long step.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595230356_9a34034c80_PlaylistManager extends IntentService {
    /**
     * Base for all action names; other components can read it through getActionPrefix.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX
            = "com.valdelio.lgudavidiztmblofln.Audioplayer_1595230356_9a34034c80.PlaylistManager.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX
            = "com.valdelio.lgudavidiztmblofln.Audioplayer_1595230356_9a34034c80.PlaylistManager.broadcast.";
    // Actions
    private static final String ACTION_LOAD =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
            PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    // Extras
    private static final String EXTRA_FILENAME =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.STATUS";
    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    // Preferences
    private static final String PREF_NAME = "com.valdelio.lgudavidiztmblofln.Audioplayer_1595230356_9a34034c80.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 86,400,000 ms, used only when a load intent carries no max-age extra; createLoadIntent
     * always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 3600L * 24L; // 24 hours
    /**
     * Static, so it survives between intents and between service instances in the same process;
     * expand and save both read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy and onStartCommand read it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Assigned during expansion so that a cancel arriving on the main thread can call cancel() on
     * the running expander.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public Audioplayer_1595230356_9a34034c80_PlaylistManager() {
        super("Audioplayer_1595230356_9a34034c80_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so an old stored playlist still
     * counts as FRESH.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new
                Intent(ACTION_LOAD, null, context, Audioplayer_1595230356_9a34034c80_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // This method loads the playlist in the background. It should not be called from the main UI
    // thread because I/O operations are involved.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stays null on every path except a fresh successful load; the status set on the way tells
        // the caller why.
        Playlist playlist = null;
        long currentTime;
        long age;

        // Assigned to the field before loading so onStartCommand and onDestroy can mark this store
        // CANCELLED while load() runs.
        playlistStore = new Playlist.PlaylistStore();
        try {
            currentTime = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A store that is still busy returns null without changing status; the caller then
            // treats that as a cancellation.
            if (playlistStore.isBusy() || playlistStore.state == Playlist.PlaylistStore.State.COMPLETE) {
                return playlist;
            }
            // Example: a timestamp 1,000 ms before currentTime gives an age of 1,000; a timestamp
            // in the future gives a negative age, which also counts as stale.
            age = currentTime - playlistStore.timestamp;
            // With maxAge 86,400,000 and an age of 90,000,000 this returns null with status STALE;
            // a maxAge of 0 or less skips the check entirely.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = new Playlist(playlistStore, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here; onHandleIntent then publishes it as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (null != preferences && preferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Lets other components supply the playlist that the next expand or save intent works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    // This method saves the playlist in the background.
    private void savePlaylist(final Playlist playlist, final String filename) {
        // An empty filename is rejected like a null one; the error broadcast then carries the
        // status ERROR_SAVING.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The new store is kept in the field; onDestroy does not cancel it while status is SAVING,
        // so an in-progress save is left to finish.
        playlistStore = new Playlist.PlaylistStore(playlist);
        try {
            playlistStore.save(this, filename);
            // Post success message
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // Set status locally but also write to preferences so other components
        // can easily query the status
        this.status = status;
        // Every transition goes through here, so the preference always mirrors the in-memory
        // status.
        writeStatus(PREF_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously on the worker thread, so a readStatus on another
                // thread sees the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell which operation failed from the status extra, such as ERROR_SAVING or
     * CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers reflect the last status written to preferences, not the live field of any
     * running instance.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and the framework runs onCreate before
        // onStartCommand and onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is cancelled only while it is working or queued and no save is in progress; the
        // expander is cancelled under the same state test.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.state == Playlist.PlaylistStore.State.WORKING ||
                        playlistStore.state == Playlist.PlaylistStore.State.QUEUED))
            playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.State.WORKING ||
                        playlistExpander.state == Playlist.PlaylistExpander.State.QUEUED))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the load, expand and save branches never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            long maxAgeMillis;
            Playlist playlist = null;
            Playlist expandedPlaylist = null;

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding is
                // true for the whole branch.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent; an explicit 0 disables the
                // age check.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after load returns: the cancel flag, a store left busy, or an
                    // expander already marked cancelled all give CANCELLED_LOADING instead of a
                    // result broadcast.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isBusy()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before sending, so a receiver that calls
                            // getCurrentPlaylist sees the playlist named by the broadcast.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status explains the miss, for example NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // A local snapshot, so the whole expansion works on one playlist even if the
                // static field changes meanwhile.
                final Playlist currentPlaylist =
                        Audioplayer_1595230356_9a34034c80_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String currentPlaylistId = currentPlaylist.playlistId;
                    boolean saveAfterExpanding = false;
                    // All four resource ids must be supplied; with the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts is caught here, before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else {
                        final Resources res = getResources();
                        final String[] titles, descriptions, trackTypes, files;
                        if (res != null) {

                            playlistExpander =
                                    new Playlist.PlaylistExpander(currentPlaylist.playlistId, currentPlaylist.name);
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // The expander starts from the current playlist's arrays, and
                            // withResources then adds the four resource arrays before build().
                            playlistExpander.files = currentPlaylist.files;
                            playlistExpander.descriptions = currentPlaylist.descriptions;
                            playlistExpander.titles = currentPlaylist.titles;
                            playlistExpander.trackTypes = currentPlaylist.trackTypes;
                            expandedPlaylist =
                                    playlistExpander.withResources(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }

                    // A cancel during the build wins even when build() returned a playlist, so the
                    // result is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (null == expandedPlaylist) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist from before expansion; the expanded
                            // one replaces the static field only after this.
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1595230356_9a34034c80_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                            if (saveAfterExpanding) {
                                // Runs in the same intent after the expanded broadcast, moving
                                // status on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever the static field holds; a null playlist makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(Audioplayer_1595230356_9a34034c80_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below, which queues it, and
            // onHandleIntent ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
