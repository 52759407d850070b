package com.valdelio.lgudavidiztmblofln;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the current map belongs to, or empty before switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it when no filename is given, and downloads are
     * tagged with it so their replies can be matched to the current map.
     */
    String currentFilename = "";
    /**
     * Wall-clock milliseconds of the last status change, of a merge after a load, or of a
     * merge-and-delete.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that finished, read from the TIMESTAMP of a SAVED reply for
     * savingFilename.
     */
    private long lastSaveTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the save that is still outstanding, or empty. startSaving refuses a second save
     * under the same name until a SAVED, CANCELLED or ERROR reply for that name clears it.
     */
    private String savingFilename;
    /**
     * Name of the load that is still outstanding, or empty. A new startLoading with a different
     * name replaces it, and from then on CANCELLED, FILE_NOT_FOUND and ERROR replies for the
     * earlier name are ignored.
     */
    private String loadingFilename;
    /**
     * Name to load after the current save ends. Each saver reply for savingFilename starts it and
     * clears it, and a load of that name started any other way also clears it.
     */
    private String queuedFilename = "";
    /**
     * Static, so the registry outlives any single service instance. It is created lazily by
     * registerCacheMap and stays null until the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Count of downloads that put the service in the foreground. Each reply that releases a
     * download decrements it, and it is clamped at zero; reaching zero triggers a save if one is
     * due and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Built once and reused, so progress updates edit the same notification instead of building a
     * new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs handed to the downloader and not yet reported back. The reply handlers set it to null
     * once it is empty, so every reader has to allow for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Turns the map's delete results into a DELETED broadcast on success, or an ERROR broadcast
     * with the localized "unable to delete" message that names the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        public final void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so deleteListener already exists here but
     * statusChangeListener, declared below, is still null; onCreate attaches it.
     * getDefaultCapacity is static, so it can be called before onCreate.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    private StatusListener statusChangeListener = new StatusListener() {
        // Every status change counts as an unsaved change. Stamping lastChangeTime makes
        // hasUnsavedChanges true until a save started after it ends with SAVED.
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            // The status travels as its enum name() string, and the key travels in the FILE extra.
            Intent intent = new Intent();
            intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.STATUS", status.name());
            intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // The optional second listener runs after the local broadcast has been sent, with the
            // same key and status.
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Optional extra receiver of status changes. It is called from statusChangeListener when it is
     * not null.
     */
    private StatusListener externalListener;

    /**
     * Created in onCreate; every broadcast helper and every receiver registration uses it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity passed to every AudioCacheMap that this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands a binding client a binder around this instance, so the client can call the
        // AudioCacheApi methods directly instead of sending start intents.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before anything else, because the receiver registrations below and all the
        // broadcast helpers depend on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Gives NetworkChecker a context before download or deleteCache asks whether the device is
        // connected.
        NetworkChecker.setContext(this);
        notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" matches the one
        // used in getNotificationBuilder, and the channel is low importance, hidden on the lock
        // screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel downloadNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            downloadNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            downloadNotificationChannel.setShowBadge(false);
            downloadNotificationChannel.enableLights(false);
            downloadNotificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(downloadNotificationChannel);
        }
        // Replaces the map when the field has become null or holds the shared EMPTY map, so later
        // calls always work on a map of their own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        // Attached here rather than in the field initializer, because statusChangeListener was
        // still null when currentCache was created.
        currentCache.statusListener = statusChangeListener;

        // Each null check keeps a receiver from being registered twice on this instance; onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            // Hears every result the downloader sends: started, progress, finished, cancelled and
            // failed.
            IntentFilter filter = new IntentFilter("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter saverReceiverFilter = new IntentFilter("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.SAVED");
            saverReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.CANCELLED");
            saverReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.ERROR");
            saverReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverReceiverFilter);
            // Starts at "" rather than null, matching the value each saver reply handler restores.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loaderReceiverFilter = new IntentFilter("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.LOADED");
            loaderReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.CANCELLED");
            loaderReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.ERROR");
            loaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderReceiverFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterReceiverFilter = new IntentFilter("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.SAVED");
            updaterReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.CANCELLED");
            updaterReceiverFilter.addAction("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.ERROR");
            updaterReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterReceiverFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply reaches the service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFilename was just reset to "", so this last save of the current map goes ahead
        // even if an earlier save under the same name never replied.
        saveIfChanged();
        // Detaching both listeners keeps a map that stays in the static registry from calling back
        // into this destroyed instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, every AudioCacheApi method sees null and returns its default: false, "", or
        // CacheItem.empty().
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Dispatches on the action string. START and SET_ITEM do no work here; they only cause the
        // service to be created if it is not already running.
        String action = intent.getAction();

        if (action.equals("com.valdelio.lgudavidiztmblofln.AudioCache.action.START")) {
        }
        else if (action.equals("com.valdelio.lgudavidiztmblofln.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to currentFilename. If both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set to true, the save is skipped unless a change was stamped
            // after the last finished save started.
            boolean ifChanged = intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.valdelio.lgudavidiztmblofln.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFilename as SAVE_CACHE. startLoading then drops an
            // empty name, or a name that is already loading.
            String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
            if ((filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoading(filename);
        }
        else if (action.equals("com.valdelio.lgudavidiztmblofln.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.valdelio.lgudavidiztmblofln.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY", false);
            // The PendingIntent arrives as a parcelable extra and is passed unchanged to download,
            // which forwards it to the downloader.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.valdelio.lgudavidiztmblofln.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
            // The key is read from FROM_URI, the same extra used by DOWNLOAD.
            deleteCache(url);
        }
        // Tells the system not to recreate the service after killing it, so onStartCommand does
        // not receive a null intent from a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again later.
        return true;
    }

    /**
     * Saves the current map under the given name without checking for changes; startSaving still
     * applies its own guards.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Makes the map registered under filename current. If none is registered, a new empty map is
     * registered under that name and loaded from disk, and the old current map is dropped without
     * a merge. If one is registered and saveCurrent is true, the entries of the old current map
     * are merged into it first. currentFilename is updated in both cases.
     */
    final void switchCache(String filename, boolean saveCurrent) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
            currentCache.statusListener = statusChangeListener;
            registerCacheMap(filename, currentCache);
            startLoading(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;
            if (saveCurrent && currentCache != null && cacheMap != currentCache) {
                cacheMap.mergeFrom(currentCache);
            }
            currentCache = cacheMap;
        }
        currentFilename = filename;
    }

    final void startLoading(String filename) {
        // An empty name, or the name that is already loading, starts nothing. Any other name
        // replaces loadingFilename, so only the newest load's CANCELLED, FILE_NOT_FOUND or ERROR
        // replies are acted on.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME", filename);
            // Set before the service starts, so the reply handlers can always compare against it.
            loadingFilename = filename;
            startService(intent);

            // A load of the queued name has now started, so the saver receiver must not start it a
            // second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: the FILE extra is an empty string and no ERROR_MESSAGE is included.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, but carries a readable message and the key or
     * file it concerns.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download instead of DOWNLOADED when the file for the URI is already stored and still
     * present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI", fromUri);
        intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves under currentFilename only when hasUnsavedChanges is true. startSaving ignores the
     * request if currentFilename is still empty.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Compares millisecond timestamps. A change at 1000 and a save started at 1200 give false;
     * another change at 1300 gives true again.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Requires a non-empty name, a non-null map, and no save under that name already outstanding.
     * The intent carries only the name and the start time, and the map is put into the static
     * registry under that name just before the saver starts. The TIMESTAMP set here is what the
     * SAVED handler later stores in lastSaveTime.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(filename, map);
            intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME", filename);
            intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TIMESTAMP", System.currentTimeMillis());
            savingFilename = filename;
            // ContextCompat uses startForegroundService from Android O on and startService below
            // it. The platform requires a service started this way to enter the foreground
            // promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A null map removes the entry for that name, and an empty or null name changes nothing. A
     * later registration under the same name replaces the earlier map.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(filename);
        }
        return cacheMap;
    }

    /**
     * Writes the boolean "notfound_" + filename to the private "AudioCacheService" preferences.
     * apply() writes to disk in the background, and empty names are skipped.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" +filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns true when the URI is already pending, already cached with its file present, or has
     * just been handed to the downloader. Returns false when there is no map, the URI is empty, or
     * the device is offline. Example: a stored URI whose file was deleted from disk, with
     * overwrite false, falls through and is downloaded again if the device is online.
     */
    @Override
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // ignore if a download is already in progress
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true, the stored-file check is skipped and the file is always fetched
            // again.
            boolean checkExisting = !overwrite;
            if (checkExisting) {
                if(currentCache.isStored(fromUri)) {
                    String existingPath = currentCache.getPath(fromUri);
                    File outputFile = new File(existingPath);
                    if (outputFile.exists()) {
                        // Setting READY stamps lastChangeTime through the status listener, even
                        // though nothing new was downloaded.
                        currentCache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, existingPath);
                        return true;
                    }
                }
            }

            boolean connected = NetworkChecker.isConnected();
            if (connected) {
                // Enters foreground state and raises activeDownloads only for a download handed to
                // the downloader, whose result lowers it again. The builder is shared, so this
                // clears the content text left by the last progress update.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                // QUEUED also goes out as a STATUS_CHANGE broadcast and makes hasUnsavedChanges
                // true.
                currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Creates the cache directory and any missing parents before the downloader writes
                // into it. The boolean result of mkdirs is not checked.
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();

                // Writes the extension that the map derives for this URI onto its item before the
                // target path is read for TO_PATH.
                String extension = currentCache.getExtension(fromUri);
                currentCache.setExtension(fromUri, extension);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI", fromUri);
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it was started for. FileDownloaderReceiver
                // compares this tag with currentFilename to decide whether a reply belongs to the
                // current map.
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.valdelio.lgudavidiztmblofln.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<String>();
                unacceptables.add("text/html");
                intent.putStringArrayListExtra("com.valdelio.lgudavidiztmblofln.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                startService(intent);
                // From here on, isPending returns true for the URI, so a second download call
                // returns early until a reply removes it.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download with no overwrite and no autoplay. It returns the same result as download.
     */
    public final boolean requestDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true whenever the device is online and the item is stored, even though the file is
     * deleted later in the background and the outcome arrives as a DELETED or ERROR broadcast.
     * Returns false when offline, when the URI is empty, or when the item is not stored.
     */
    public final boolean deleteCache(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() == 0) {
            return false;
        }
        boolean connected = NetworkChecker.isConnected();
        if (connected && currentCache.isStored(fromUri)) {
            String toPath = currentCache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File outputFile = new File(toPath);
                if (outputFile.exists()) {
                    // FileDeleteTask runs the deletion off the caller's thread and reports back
                    // through this callback.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteFinished(boolean success) {
                            if (success) {
                                // The service may have been destroyed while the file was deleted.
                                if (currentCache != null) {
                                    currentCache.setStored(fromUri, false);
                                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                                }
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    });
                    // The path is passed as the task argument, while the callback uses the toPath
                    // captured here for its broadcasts.
                    task.execute(toPath);
                } else {
                    // no local file, so not cached anymore
                    currentCache.setStored(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns "" when there is no current map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        String directory = "";
        if (currentCache != null) {
            directory = currentCache.getDirectory();
        }
        return directory;
    }

    /**
     * Never returns null: without a map it returns CacheItem.empty().
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.hasItem(key);
        }
        return result;
    }

    @Override
    public final boolean isItemStored(String key) {
        boolean result = false;
        if (currentCache != null) {
            result = currentCache.isStored(key);
        }
        return result;
    }

    /**
     * Pinning is stored as the item's stored flag, the same flag that download and deleteCache
     * check.
     */
    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (currentCache != null) {
            currentCache.setStored(key, pinned);
        }
    }

    /**
     * Goes through the map, so its status listener stamps lastChangeTime and broadcasts
     * STATUS_CHANGE.
     */
    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    @Override
    public final void setProgressWithStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    @Override
    public final String getItemPath(String key) {
        String path = "";
        if (currentCache != null) {
            path = currentCache.getPath(key);
        }
        return path;
    }

    @Override
    public final String getItemFileName(String key) {
        String filename = "";
        if (currentCache != null) {
            filename = currentCache.getFileName(key);
        }
        return filename;
    }

    /**
     * Created lazily on the application context and tied to the "audio_cache" channel. It is
     * ongoing, does not show a time, and alerts only once, so the frequent progress updates stay
     * silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call increments activeDownloads, and the same notification id is passed to
     * startForeground every time, so the service shows one notification however many downloads are
     * running.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet ignores duplicates, so adding a URI again after the DOWNLOADING reply has no
     * effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI, and false whenever the set is null, which is how the set looks while
     * it is empty.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Applies the downloader's replies to the current map. A reply is acted on when it is tagged
     * with the current cache file, or when the current map already has an item for its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The tag written by download; a reply without it is treated as belonging to another
            // cache.
            String audioCacheFilename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename)) {
                isCurrentCache = true;
            }
            if ("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
                // The DOWNLOADING reply also adds the URI to pendingDownloads, so a download
                // started by an earlier instance or for another cache can still release the
                // counter later.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH");

                    currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Marks the item stored and sets it to DOWNLOADED, which stamps a change, then
                    // fires the autoplay PendingIntent if one was requested. A cancelled
                    // PendingIntent is ignored.
                    if (isCurrentCache || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH");
                        currentCache.setStored(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must be computed before the URI is removed below, because isPending is
                        // false once it has been removed.
                        boolean decrementCount = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (decrementCount) {
                            activeDownloads--;
                            // Clamped at zero, so extra replies cannot push the count negative.
                            // Example: two downloads make the count 2; the first DOWNLOADED reply
                            // lowers it to 1 and the service stays in the foreground; the second
                            // lowers it to 0, starts a save if one is due, and removes the
                            // notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with a different cache file is also handed to
                    // AudioCacheUpdater, with all the reply extras plus KEY and PATH, so that file
                    // records the result too. If the current map also has the URI, both this
                    // branch and the one above run for the same reply.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            Intent updateIntent = new Intent("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copying every extra carries AUTOPLAY and AUTOPLAY_INTENT along, and
                            // AudioCacheUpdaterReceiver reads them back from the updater's SAVED
                            // reply.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.KEY", fromUri);
                            updateIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.valdelio.lgudavidiztmblofln.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.valdelio.lgudavidiztmblofln.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH");
                    // Shows only the file name. Example: "/x/cache/a.mp3" has its last '/' at
                    // offset 8, so substring(9) gives "a.mp3". A backslash is tried when there is
                    // no slash, and with neither separator the whole path is shown.
                    String toFile = "";
                    if (toPath != null) {
                        toFile = toPath;
                        int offset = toFile.lastIndexOf('/');
                        if (offset < 0){
                            offset = toFile.lastIndexOf('\\');
                        }
                        if (offset >= 0) {
                            offset++;
                            toFile = toFile.substring(offset);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    // Cancellation only releases the counter for a download tagged with the
                    // current cache or still pending, matching the rule used for DOWNLOADED.
                    currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || currentCache.hasItem(fromUri))) {
                    // The item is marked ERROR first. The broadcast then carries the downloader's
                    // message when there is one, and otherwise falls back to the generic error
                    // with no message.
                    currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }
                    // An error releases the download exactly like a cancellation, so a failed
                    // download does not keep the service in the foreground.
                    if (isCurrentCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the loader's replies. A reply with MERGE_AND_DELETE folds an older cache file into
     * the current one; any other reply finishes a normal load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean deleteAfterMerge = intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.MERGE_AND_DELETE", false);
                    if (deleteAfterMerge) {
                        boolean deleted = false;
                        // Only a file other than the current one can be merged. The map the loader
                        // registered under that name takes in the current entries, becomes
                        // current, and is registered under currentFilename; the old file is then
                        // deleted, marked not found, and dropped from the registry.
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = statusChangeListener;
                                if (map != currentCache && currentCache != null) {
                                    map.mergeFrom(currentCache);
                                }
                                currentCache = map;
                                AudioCacheService.registerCacheMap(currentFilename, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String restorePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The outcome of this deletion is not reported.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });
                                    task.execute(restorePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // Stamping a change makes the next saveIfChanged write the merged map
                        // under currentFilename. Nothing is stamped or broadcast if no map was
                        // registered under the old name.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load is applied only if its name is still the current cache;
                        // switchCache picks up the registered map and merges the current entries
                        // into it.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            // Its load has ended all the same, so a later load of that name starts.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
                // Only the newest load is reported. A cancel for a name that has since been
                // replaced is dropped.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");

                boolean deleteAfterMerge = intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file only records the name as not found and sends no
                // error. For a normal load, the generic error goes out only if the name is still
                // the one loading.
                if (deleteAfterMerge) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not broadcast, and for a normal load only the name
                // still in loadingFilename is reported.
                if (!deleteAfterMerge && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Applies the saver's replies. Each kind is accepted only for savingFilename, then frees that
     * name for another save and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // Marks the map as saved at the time its save started, which the saver's reply
                    // carries back, so changes made while it wrote still count as unsaved;
                    // hasUnsavedChanges compares against this.
                    lastSaveTime = intent.getLongExtra("com.valdelio.lgudavidiztmblofln.extra.TIMESTAMP", lastSaveTime);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // Cleared after the SAVED broadcast, so a new save of the same name can start
                    // from here on.
                    savingFilename = "";
                    // Starting the queued load only after the save reply makes a load of that name
                    // begin after the write has ended.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Nothing is saved, so lastSaveTime stays as it was and the changes still
                    // count as unsaved.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheUpdater's replies for downloads that belonged to another cache file. Only
     * a key that is still pending releases activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.PATH");
                    if (intent.getBooleanExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdelio.lgudavidiztmblofln.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A pending key is released here and the DOWNLOADED broadcast sent. A key that
                    // FileDownloaderReceiver already released, because the current map also had
                    // it, only gets the broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.KEY");
                // A cancel or error from the updater sends no broadcast of its own; it only
                // releases the download so the foreground state can end.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
