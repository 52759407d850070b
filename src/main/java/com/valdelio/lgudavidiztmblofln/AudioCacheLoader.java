/*
 * Loads one cache map on the worker thread and hands it to AudioCacheService only if the load ran
 * to the end. Cancellation crosses threads through loadTask: onStartCommand and onDestroy call
 * cancel on it from the main thread. The worker sets it before each load and checks it once
 * map.load returns. The outcome goes back as a broadcast whose action ends in the result name.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads the cache map of one file name on its worker thread and registers it
 * with AudioCacheService. It reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as a local
 * broadcast, each carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Holds the running load's flag, or null when no load runs; volatile because the worker writes
     * it and the main thread reads it.
     */
    private volatile CancelHandle loadTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancelling here makes AudioCacheMap.load stop at its next line check, so a destroyed
        // service does not keep reading the file.
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        super.onDestroy();
    }

    private void send(Intent intent, String result) {
        Intent broadcastIntent = new Intent();
        // Receivers tell the outcome apart by the action suffix, for example ".broadcast.LOADED".
        broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, the file name among them, lets a receiver match the reply
        // to its request.
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (intent == null || "com.valdelio.lgudavidiztmblofln.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            send(intent, "ERROR");
            return;
        }
        // A fresh map with no delete listener, so nothing outside this thread sees it until it is
        // registered.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        loadTask = new CancelFlag();
        try {
            map.load(this, fileName, loadTask);
            // A cancelled load returns normally with only the lines read so far, so this check
            // keeps a partial map from being registered.
            if (loadTask.isCancelled()) {
                send(intent, "CANCELLED");
            } else {
                AudioCacheService.registerCacheMap(fileName, map);
                send(intent, "LOADED");
            }
        } catch (FileNotFoundException ex) {
            send(intent, "FILE_NOT_FOUND");
        } catch (IOException ex) {
            ex.printStackTrace();
            send(intent, "ERROR");
        }
        // Cleared after any caught outcome, so a later CANCEL finds no finished flag to act on.
        loadTask = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel runs here, on the main thread, as the worker only reaches queued intents after the
        // running load.
        if (intent != null && "com.valdelio.lgudavidiztmblofln.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (loadTask != null) {
                loadTask.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent still goes to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
