/*
 * Runs the screen from three sources that answer later: the playlist manager's local broadcasts,
 * the bound AudioCacheService, and tag reads on their own threads that post back through the
 * main-looper handler. onCreate registers the receiver and fills the grid from AudioService's
 * playlist before it starts the load, so a list loaded earlier shows at once. A LOADED or
 * NOT_LOADED broadcast starts an expand, and the EXPANDED broadcast that follows refreshes the
 * grid. Tag reads share the infoTimeout slot: the timeout or the read's result, whichever comes
 * first, clears it, and the other then finds a mismatch and does nothing.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a grid of the playlist's titles. A tap plays a track, a long press shows its
 * tags in dialog 2, after progress dialog 3 while they are read.
 */
public class Audioplayer extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Every broadcast action this screen listens for begins with this prefix; the receiver's
     * filter is built from it.
     */
    private static final String PLAYLIST_BROADCAST_PREFIX =
            "com.valdelio.lgudavidiztmblofln.Audioplayer_1595230356_9a34034c80.PlaylistManager.broadcast.";
    private static final String PLAYLIST_EXTRA_PREFIX = "com.valdelio.lgudavidiztmblofln.PlaylistManager.extra.";
    /**
     * Lowest column count given to the grid's layout manager.
     */
    private static final int MIN_SPAN_COUNT = 2;
    /**
     * How long a tag read may run before the error toast shows instead of the dialog.
     */
    private static final long INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Written by PlayLoadedCallback.onStatus just before onLoaded(null) reads it for the toast.
     */
    String loadError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * True while dialog 2 is up; its dismiss listener sets it back to false.
     */
    boolean infoDialogShown;
    /**
     * Message of dialog 2, rebuilt by buildInfoText before each showing.
     */
    private String infoText = "";
    /**
     * The posted no-answer timeout of the tag read under way; null when none is pending.
     */
    private Runnable infoTimeout;

    /**
     * Main-looper handler, so the timeout and the results of background reads run on the thread
     * that touches the info fields and dialogs.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AudioItem> items = new ArrayList<>();
    private final ItemAdapter adapter = new ItemAdapter();
    /**
     * Null until the bind connects and after a disconnect; play and showInfo then go on without
     * the cache.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action, LOADED or NOT_LOADED, leads to an expand, so a playlist that
            // failed to load still gets the bundled entries; only EXPANDED refreshes the grid.
            if ((PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(intent.getAction())) {
                refreshItems();
            } else {
                expandPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache file as soon as the binder arrives.
            cacheService.switchCache(CACHE_FILENAME, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, MIN_SPAN_COUNT));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);

        IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Fills the grid from whatever AudioService already holds, before the new load answers.
        refreshItems();
        startService(Audioplayer_1595230356_9a34034c80_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // With the timeout removed, infoTimeout is null, so a read still running finds a mismatch
        // when it posts and drops its result.
        cancelInfoTimeout(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Adds the bundled entries that the current playlist lacks, a new empty playlist if there is
     * none, and saves it.
     */
    private void expandPlaylist() {
        // Makes sure there is a current playlist, an empty one if needed, before the EXPAND
        // request is sent.
        if (Audioplayer_1595230356_9a34034c80_PlaylistManager.getCurrentPlaylist() == null) {
            Audioplayer_1595230356_9a34034c80_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistStore(), this));
        }
        Intent intent = new Intent(Audioplayer_1595230356_9a34034c80_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1595230356_9a34034c80_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(PLAYLIST_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void refreshItems() {
        items.clear();
        Playlist playlist = AudioService.getPlaylist();
        if (playlist != null) {
            // Titles and files are paired by index, so titles must hold at least as many entries
            // as files.
            for (int i = 0; i < playlist.files.size(); i++) {
                items.add(new AudioItem(playlist.titles.get(i), playlist.files.get(i)));
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void play(AudioItem item) {
        // A new loader for each tap; with cacheService still null the path plays directly and no
        // download is queued.
        new AudioLoader(cacheService).load(item, new PlayLoadedCallback(this, item));
    }

    /**
     * Reads the tags of the item's local or cached file off the main thread; an item with neither
     * gets title and path only.
     */
    private void showInfo(final AudioItem item) {
        // Drops the earlier read's timeout first, so that read's late result is ignored.
        cancelInfoTimeout(this);
        showDialog(3);
        String path = null;
        // A file at the item's own path is used before the cached copy.
        if (new File(item.path).exists()) {
            path = item.path;
        } else if (cacheService != null && cacheService.isItemStored(item.path)) {
            path = cacheService.getItemPath(item.path);
        }
        if (path == null) {
            new PathOnlyInfoDialog(this, item).run();
            return;
        }
        // This runnable's identity marks the read; its result is used only while infoTimeout still
        // holds this same object.
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                infoTimeout = null;
                new TrackInfoErrorToast(Audioplayer.this).run();
            }
        };
        infoTimeout = timeout;
        // Fires after 5000 ms unless cancelInfoTimeout removes it first.
        handler.postDelayed(timeout, INFO_TIMEOUT_MILLIS);
        final String trackPath = path;
        final TrackInfoCallback callback = new TrackInfoDialogCallback(this, item);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TrackInfo info;
                try {
                    // Runs on its own thread; RuntimeException is caught as well, so a file that
                    // fails to parse ends in the error toast instead of ending the thread.
                    info = TrackInfo.read(trackPath);
                } catch (IOException | RuntimeException e) {
                    info = null;
                }
                final TrackInfo result = info;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A read that timed out, or that a newer one replaced, is dropped.
                        if (infoTimeout != timeout) {
                            return;
                        }
                        if (result != null) {
                            // onTrackInfo removes the timeout itself.
                            callback.onTrackInfo(result);
                        } else {
                            cancelInfoTimeout(Audioplayer.this);
                            new TrackInfoErrorToast(Audioplayer.this).run();
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the indeterminate progress shown while tags are read.
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        if (id == 2) {
            // Title and message are fixed when the dialog is built, and showDialog reuses a built
            // dialog, so removeInfoDialog must run before each new showing.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    infoDialogShown = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded audio through AudioService and shows the item's title; a failed load shows
     * loadError.
     */
    static void playLoaded(Audioplayer activity, AudioItem item, LoadedAudio loaded) {
        if (loaded != null) {
            // Started so AudioService keeps running while the audio plays and releases the player
            // in onDestroy.
            activity.startService(new Intent(activity, AudioService.class));
            AudioService.play(loaded);
            activity.setTitle(item.title);
        } else {
            // loadError holds the message from onStatus, which AudioLoader always calls before
            // onLoaded(null).
            Toast.makeText(activity, activity.loadError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drops the pending no-answer timeout.
     */
    static void cancelInfoTimeout(Audioplayer activity) {
        // Does nothing when no timeout is pending, so every path can call it without checking
        // first.
        if (activity.infoTimeout != null) {
            activity.handler.removeCallbacks(activity.infoTimeout);
            activity.infoTimeout = null;
        }
    }

    /**
     * Builds dialog 2's text from the info fields.
     */
    static void buildInfoText(Audioplayer activity) {
        // Fills the track_info format string with six values in this order: title, artist, album,
        // year, comment, path.
        activity.infoText = activity.getString(R.string.track_info, activity.infoTitle, activity.infoArtist,
                activity.infoAlbum, activity.infoYear, activity.infoComment, activity.infoPath);
    }

    /**
     * Removes the old dialog 2, so the next showDialog(2) builds it anew.
     */
    static void removeInfoDialog(Audioplayer activity) {
        activity.removeDialog(2);
    }

    /**
     * Load callback bound to one AudioItem; it passes the loaded audio on together with that item.
     */
    static final class PlayLoadedCallback implements AudioLoader.LoadCallback {
        final Audioplayer activity;

        final AudioItem item;

        PlayLoadedCallback(Audioplayer activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadedAudio loaded) {
            Audioplayer.playLoaded(this.activity, this.item, loaded);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only codes -3 and -1 store the message in loadError; other codes are ignored.
            if ((code == -3) || (code == -1))
                this.activity.loadError = message;
        }
    }

    /**
     * Closes dialog 3, fills the player's info fields for one item, then shows dialog 2.
     */
    static final class TrackInfoDialogCallback implements TrackInfoCallback {
        final Audioplayer activity;
        final AudioItem item;

        TrackInfoDialogCallback(Audioplayer activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // removeDialog rather than dismiss, so the next showDialog(3) builds the dialog again.
            this.activity.removeDialog(3);
            Audioplayer.cancelInfoTimeout(this.activity);
            this.activity.infoTitle = this.item.title;
            // A null result leaves artist, album and year as empty strings rather than null.
            if (info != null) {
                this.activity.infoArtist = info.artist;
                this.activity.infoAlbum = info.album;
                this.activity.infoYear = info.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            // Comment is always cleared; title and path always come from the item, not from the track
            // info.
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audioplayer.buildInfoText(this.activity);
            this.activity.infoDialogShown = true;
            // Removed after infoText is rebuilt and before showDialog, so dialog 2 is built with
            // the new text.
            Audioplayer.removeInfoDialog(this.activity);
            this.activity.showDialog(2);
        }
    }

    /**
     * Shows the same info dialog, but only title and path are filled; artist, album, year and comment
     * are always empty.
     */
    static final class PathOnlyInfoDialog implements Runnable {
        final Audioplayer activity;

        final AudioItem item;

        PathOnlyInfoDialog(Audioplayer activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Closes the progress dialog and drops the timeout before dialog 2 is rebuilt.
            this.activity.removeDialog(3);
            Audioplayer.cancelInfoTimeout(this.activity);
            Audioplayer.removeInfoDialog(this.activity);
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoPath = this.item.path;
            Audioplayer.buildInfoText(this.activity);
            this.activity.infoDialogShown = true;
            this.activity.showDialog(2);
        }
    }

    /**
     * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audioplayer activity;

        TrackInfoErrorToast(Audioplayer activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the activity's items list directly; refreshItems changes its contents and then
     * notifies.
     */
    class ItemAdapter extends RecyclerView.Adapter<ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // Padding is in pixels, 24 on every side.
            view.setPadding(24, 24, 24, 24);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            holder.title.setText(items.get(position).title);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;

        ItemHolder(TextView view) {
            super(view);
            title = view;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so the item played is the one the row
            // shows at that moment.
            play(items.get(getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            showInfo(items.get(getAdapterPosition()));
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
