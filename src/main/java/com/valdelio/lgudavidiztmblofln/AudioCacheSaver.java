/*
 * Saves an audio cache map to a named file on a background worker and reports the outcome through
 * local broadcasts. onStartCommand runs first for each start request. On Android O and later it
 * puts the service in the foreground with a low-importance notification. For a CANCEL action it
 * also flags the running save through the shared saveTask handle and stops the service. The intent
 * is then queued, and onHandleIntent looks up the map for the extra file name, saves it and
 * broadcasts CANCELLED, SAVED or ERROR with the request's extras copied.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService {
    /**
     * Shared with the updater service, so both post and remove the same notification slot.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    private LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread;
     * volatile makes the newest handle visible to them.
     */
    private volatile CancelHandle saveTask;
    /**
     * Set only when startForeground was called, so stopForeground is skipped when the service
     * never entered the foreground.
     */
    private boolean foreground;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later; low importance and disabled
        // badge, lights and vibration keep the saving notice quiet.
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
        // Stopping the service mid-save flags the handle that was passed to map.save.
        if (saveTask != null) {
            saveTask.cancel();
            saveTask = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if ("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        Intent broadcastIntent = null;
        String fileName = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");

        // A null map, a null file name or an empty file name all lead to the ERROR broadcast below
        // instead of a save.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean sendError = false;
        if (map != null && fileName != null && fileName.length() > 0) {
            // onDestroy may clear the field meanwhile, so the worker keeps its own reference.
            CancelHandle task = new CancelFlag();
            saveTask = task;
            try {
                // Runs on the worker thread while onStartCommand may flag the handle, so the flag
                // checked afterwards decides between CANCELLED and SAVED.
                map.save(this, fileName, task);
                if (task.isCancelled()) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request's extras lets a receiver tell which file the reply
                    // belongs to.
                    broadcastIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtras(intent.getExtras());
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } catch (IOException ex) {
                // The I/O failure is only logged here and is reported through the shared ERROR
                // path below.
                ex.printStackTrace();
                sendError = true;
            }
        } else {
            sendError = true;
        }

        if (sendError) {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(broadcastIntent);
        }

        // Leaving the foreground after each intent removes the saving notification once this
        // request is handled.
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
                // Runs on the main thread before the intent is queued, so the notification appears
                // even while an earlier intent is still being handled.
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            if (action != null && action.equals("com.valdelio.lgudavidiztmblofln.AudioCacheSaver.action.CANCEL")) {
                // If a save is running on the worker, flagging its handle is what interrupts it;
                // the CANCEL intent itself is queued behind it and ignored there.
                if (saveTask != null) {
                    saveTask.cancel();
                }
                stopForeground(true);
                foreground = false;
                stopSelf();
            }
        }

        // The base class queues the intent for onHandleIntent, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
