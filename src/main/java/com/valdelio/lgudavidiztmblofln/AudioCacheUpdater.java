/*
 * Marks one entry of a stored audio cache map as downloaded and writes the map back, on a
 * background worker with results sent as local broadcasts. onStartCommand handles each start
 * request first. On Android O and later it enters the foreground with a low-importance
 * notification, and for CANCEL it flags the running updateTask and stops the service. For
 * SET_DOWNLOADED, onHandleIntent checks three string extras and loads the map from the named file.
 * It then sets the key's path, stored flag and DOWNLOADED status and saves the map, broadcasting
 * SAVED, CANCELLED or ERROR. Load and save each publish their own cancel handle in updateTask, so
 * a cancel can stop either phase.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {
    /**
     * Same id and channel as the saver, so both services share one notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker writes it while onStartCommand and onDestroy read it on the main
     * thread.
     */
    private volatile CancelHandle updateTask;
    private boolean foreground;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Builds the CANCELLED reply, copying extras only from a non-null request so the receiver can
     * match it.
     */
    private void sendCancelled(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Same as sendCancelled but with the ERROR action; used for bad extras and I/O failures.
     */
    private void sendError(Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later; the settings keep the saving notice silent
        // and off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Flags whichever phase is running, load or save, when the service is torn down.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each break done skips the rest of the handling and goes to the foreground cleanup at the
        // end, so each failure sends one reply.
        done:
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.AUDIO_CACHE_FILENAME");
                // All three extras must be non-empty; the first missing one sends ERROR before any
                // file is read.
                if (cacheFileName == null || cacheFileName.length() <= 0)
                {
                    sendError(intent);
                    break done;
                }
                String key = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    sendError(intent);
                    break done;
                }
                String path = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.PATH");
                // Example: with the file name and key set but path equal to an empty string,
                // length is 0, so ERROR is sent and the map is never loaded.
                if (path == null || path.length() <= 0)
                {
                    sendError(intent);
                    break done;
                }
                AudioCacheMap cacheMap = new AudioCacheMap();
                // onDestroy may clear the field meanwhile, so the worker keeps its own reference.
                CancelHandle task = new CancelFlag();
                updateTask = task;
                try {
                    // Fills the new map from the stored file, so existing entries are kept when
                    // the map is saved below.
                    cacheMap.load(this, cacheFileName, task);
                    if (task.isCancelled())
                    {
                        sendCancelled(intent);
                        updateTask = null;
                        break done;
                    }
                    updateTask = null;
                } catch (FileNotFoundException ex) {
                    // We don't care if the file isn't found...
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendError(intent);
                    updateTask = null;
                    break done;
                }
                // When no file was found, the entry is recorded on the map as constructed.
                cacheMap.setPath(key, path);
                cacheMap.setStored(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                // A fresh handle for the save phase; the load handle was cleared above, so a
                // CANCEL arriving now flags this one.
                task = new CancelFlag();
                updateTask = task;
                try {
                    // The flag checked afterwards, not an exception, tells a cancelled save from a
                    // finished one.
                    cacheMap.save(this, cacheFileName, task);
                    if (task.isCancelled())
                    {
                        sendCancelled(intent);
                        break done;
                    }
                    updateTask = null;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request's extras lets the receiver match this reply to its key
                    // and file.
                    broadcastIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sendError(intent);
                    break done;
                }
            } else if ("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }

        // Reached on every path, including each break done, so the notification is removed after
        // each intent.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                // Runs on the main thread before queuing, so the notification shows even while an
                // earlier intent is still being processed.
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.valdelio.lgudavidiztmblofln.AudioCacheUpdater.action.CANCEL")) {
                // If load or save is running on the worker, flagging its handle interrupts it; the
                // queued CANCEL intent does nothing in onHandleIntent.
                if (updateTask != null) {
                    updateTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The base class queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
