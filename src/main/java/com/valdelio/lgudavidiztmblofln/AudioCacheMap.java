/*
 * Keeps the cache index in a LinkedHashMap in access order, so every get or put makes a key the
 * most recent, and removeEldestEntry evicts the least recent once the size passes capacity.
 * Changes to the map lock this object. Status changes call the volatile StatusListener after the
 * lock is released. load and save read and write the index from any thread, polling a CancelHandle
 * as they go, and mergeFrom folds another map's items into this one. An item with no path of its
 * own has its file under the public Music directory, named by a hash of its key.
 */
package com.valdelio.lgudavidiztmblofln;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each cached URI to its CacheItem, least recently used first. Past its capacity the least
 * recently used item is dropped, and its file deleted if it was stored. It is saved to and loaded
 * from a private file, one JSON object a line.
 */
public class AudioCacheMap {
    /**
     * Called after the file of an evicted, stored item has been deleted or not; deleted is false
     * when File.delete failed.
     */
    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Each listener is read once into a local before use, so a listener cleared by another thread
     * is never called through a null after the check.
     */
    volatile StatusListener statusListener;
    volatile DeleteResultListener deleteListener;

    /**
     * Largest number of items kept; the put that brings the size to capacity + 1 evicts one.
     */
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get and put move a key to the end, so the
        // eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after every put; with capacity 2, adding a third key
                // makes size 3, so the eldest is evicted and removed, leaving 2.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // An item that was never stored has no file, so it leaves the map without a delete or a
        // listener call.
        if (item.stored) {
            String path = pathOf(key, item);
            boolean deleted = new File(path).delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(key, path, deleted);
            }
        }
    }

    /**
     * Creates a default item the first time a key is touched, so any setter on an unknown key adds
     * it and may evict another; callers hold the lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        // Only the change is under the lock; the listener runs after it is released, so it can
        // call back into this map.
        synchronized (this) {
            item(key).status = status;
        }
        notifyStatus(key, status);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Progress alone sends no status notification.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setStored(String key, boolean stored) {
        item(key).stored = stored;
    }

    public synchronized boolean isStored(String key) {
        // items.get rather than item(), so a query never adds a key, though it does make an
        // existing one most recent.
        CacheItem item = items.get(key);
        return item != null && item.stored;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new item that is not added to the map, so changes made to it are
        // not kept.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized String getPath(String key) {
        // An unknown key still yields a path, the default one built from its hash.
        return pathOf(key, items.get(key));
    }

    /**
     * Takes the item, as eviction must not look the key up again in the map it is changing.
     */
    private String pathOf(String key, CacheItem item) {
        // An empty path means the file sits at the default location.
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        return getDirectory() + File.separator + getFileName(key);
    }

    /**
     * The SHA-1 of the key in hex, so each key gets its own name, then the extension.
     */
    public String getFileName(String key) {
        StringBuilder name = new StringBuilder();
        try {
            // SHA-1 gives 20 bytes, each written as two lowercase hex digits, so the name is
            // always 40 characters before the extension.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        String extension = getExtension(key);
        if (extension.length() > 0) {
            name.append('.').append(extension);
        }
        return name.toString();
    }

    public synchronized String getExtension(String key) {
        CacheItem item = items.get(key);
        // An extension set on the item wins over one read from the URI.
        if (item != null && item.extension.length() > 0) {
            return item.extension;
        }
        String segment = Uri.parse(key).getLastPathSegment();
        // Takes what follows the last dot of the last path segment: "song.mp3" gives "mp3" and
        // "a.tar.gz" gives "gz"; a segment without a dot gives "", so the name has no extension.
        if (segment != null && segment.lastIndexOf('.') >= 0) {
            return segment.substring(segment.lastIndexOf('.') + 1);
        }
        return "";
    }

    public synchronized void setExtension(String key, String extension) {
        item(key).extension = extension;
    }

    public String getDirectory() {
        // Builds the path only; the directory is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache")
                .getAbsolutePath();
    }

    /**
     * Adds the other map's items that this one lacks; items this map has keep their own values.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            // The snapshot is taken under the other map's lock, which is released before this
            // map's lock is taken, so the two locks are never held together.
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    // The other map's CacheItem objects go in as they are, so both maps share them
                    // afterwards; these puts can also evict.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Adds the items of the private file to this map. A missing file throws
     * FileNotFoundException, a file that does not parse an IOException.
     */
    public void load(Context context, String filename, CancelHandle cancelHandle) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            // Cancel is checked before each line, and a cancelled load returns normally, so
            // callers must check the handle themselves.
            while ((line = reader.readLine()) != null && !cancelHandle.isCancelled()) {
                if (line.length() == 0) {
                    continue;
                }
                JSONObject json = new JSONObject(line);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.extension = json.getString("extension");
                item.stored = json.getBoolean("stored");
                // valueOf throws IllegalArgumentException on an unknown status name; the catch
                // below turns it into an IOException.
                item.status = CacheItem.Status.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
                // The lock is taken for each line; a key repeated later in the file replaces the
                // earlier item, and puts past capacity evict.
                synchronized (this) {
                    items.put(json.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            // FileNotFoundException from openFileInput is not caught here and passes out
            // unchanged.
            throw new IOException("Bad cache file " + filename, e);
        }
    }

    /**
     * Writes the map to the private file. A cancel before the text is complete writes nothing.
     */
    public void save(Context context, String filename, CancelHandle cancelHandle) throws IOException {
        StringBuilder text = new StringBuilder();
        Map<String, CacheItem> copy;
        synchronized (this) {
            // The JSON is built from a snapshot, so the lock is not held while writing text.
            copy = new LinkedHashMap<>(items);
        }
        try {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (cancelHandle.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                text.append(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("extension", item.extension)
                        .put("stored", item.stored)
                        .put("status", item.status.name())
                        .put("progress", item.progress)).append('\n');
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Last cancel check before openFileOutput truncates the file; a cancel after this point
        // still writes the whole text.
        if (cancelHandle.isCancelled()) {
            return;
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
