/*
 * Runs each download request on the IntentService worker, while CANCEL requests act at once on the
 * main thread. The two sides meet only in downloadTask: the worker publishes its CancelFlag there
 * and clears it when done, and onStartCommand or onDestroy may cancel it at any moment. The read
 * loop polls that flag once per buffer, so a cancel does not wait in the queue behind the running
 * download.
 */
package com.valdelio.lgudavidiztmblofln;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that fetches FROM_URI over HTTP(S) into TO_PATH on its worker thread. It reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts, each carrying the
 * request's extras. A cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker sets and clears it while main-thread callbacks read it; null
     * when no download runs.
     */
    private volatile CancelHandle downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping mid-download flips the flag, so the worker leaves its loop at the next buffer,
        // deletes the partial file and reports CANCELLED.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        super.onDestroy();
    }

    /**
     * The action is the fixed prefix plus result, e.g. ending in .PROGRESS; copying the request's
     * extras lets receivers tell which request a broadcast is about.
     */
    private Intent broadcast(Intent intent, String result) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.valdelio.lgudavidiztmblofln.FileDownloader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null)
            broadcastIntent.putExtras(intent.getExtras());
        return broadcastIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (intent == null || "com.valdelio.lgudavidiztmblofln.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.valdelio.lgudavidiztmblofln.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptables = intent.getStringArrayListExtra("com.valdelio.lgudavidiztmblofln.extra.UNACCEPTABLE_MIME_TYPES");
        // A fresh flag per request, published before DOWNLOADING goes out, so a cancel arriving
        // from then on reaches this download.
        CancelHandle task = new CancelFlag();
        downloadTask = task;
        broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADING"));

        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request; any 4xx or 5xx becomes an ERROR whose message
            // reads like "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            // Parameters such as "; charset=utf-8" do not count when the type is compared.
            String mimeType = contentType == null ? "" : contentType.split(";")[0].trim();
            // E.g. a header "text/html; charset=utf-8" is compared as "text/html", so listing
            // text/html rejects it.
            if (unacceptables != null && unacceptables.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the server sends no length, so TOTAL_BYTES can be -1.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            // One PROGRESS broadcast per read of up to 16384 bytes, so a 1 MiB body sends at least
            // 64 of them.
            byte[] buffer = new byte[16384];
            // Both streams are closed before the outcome is chosen, so at DOWNLOADED the file is
            // fully written and closed.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                // The flag is checked before each read, so a cancel stops the transfer within one
                // buffer; read returns -1 at the end of the body.
                while (!task.isCancelled() && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra("com.valdelio.lgudavidiztmblofln.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.valdelio.lgudavidiztmblofln.extra.TOTAL_BYTES", totalBytes);
                    broadcaster.sendBroadcast(progress);
                }
            }
            // Checked after the loop too, so a cancel that lands after the last read still counts:
            // the finished file is deleted and CANCELLED is sent.
            if (task.isCancelled()) {
                file.delete();
                broadcaster.sendBroadcast(broadcast(intent, "CANCELLED"));
            } else {
                broadcaster.sendBroadcast(broadcast(intent, "DOWNLOADED"));
            }
        } catch (IOException ex) {
            // This also covers failures before the file was opened, where delete just returns
            // false; String.valueOf turns a null message into the text "null".
            file.delete();
            Intent error = broadcast(intent, "ERROR");
            error.putExtra("com.valdelio.lgudavidiztmblofln.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
            broadcaster.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared on every path, so a later CANCEL or onDestroy finds no running download.
            downloadTask = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel runs here, on the main thread, as the worker only reaches queued intents after the
        // running download.
        if (intent != null && "com.valdelio.lgudavidiztmblofln.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            // stopSelf with no start id asks to stop the whole service, not only this request;
            // onDestroy then cancels anything still flagged.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
