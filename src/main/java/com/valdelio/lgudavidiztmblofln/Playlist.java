/*
 * Holds a playlist as four parallel lists and moves it between memory and a JSON file in
 * app-private storage. PlaylistStore reads or writes that file and hands its lists to the Playlist
 * constructor; PlaylistStore(Playlist) takes them back for saving. PlaylistExpander appends the
 * resource entries a playlist lacks and builds a new Playlist from the result. Both helpers carry
 * a volatile state that another thread may set to CANCELLED, and they check it between steps.
 */
package com.valdelio.lgudavidiztmblofln;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A playlist: its id and name, and for each entry a file, a title, a description and a track type
 * at the same index of the four lists.
 */
public class Playlist {
    public final String playlistId;
    public final String name;
    public final List<String> files;
    public final List<String> titles;
    public final List<String> descriptions;
    public final List<String> trackTypes;

    /**
     * Keeps the given lists as they are, without copying, so a Playlist and the store or expander
     * it came from share the same lists.
     */
    private Playlist(String playlistId, String name, List<String> files, List<String> titles,
                     List<String> descriptions, List<String> trackTypes) {
        this.playlistId = playlistId;
        this.name = name;
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.trackTypes = trackTypes;
    }

    /**
     * Takes the store's data; a store with no id, such as a new one, gives a new playlist.
     */
    public Playlist(PlaylistStore store, Context context) {
        // A missing id gets a random UUID and a missing name becomes empty, so a playlist made
        // from a store always has both.
        this(store.playlistId != null ? store.playlistId : UUID.randomUUID().toString(),
                store.name != null ? store.name : "",
                store.files, store.titles, store.descriptions, store.trackTypes);
    }

    /**
     * The playlist's file in the app's private storage: one JSON object with the time it was
     * saved at.
     */
    public static class PlaylistStore {
        /**
         * QUEUED until a load or save starts and WORKING during it; then LOADED after a good load,
         * COMPLETE after any save or a failed load, or CANCELLED.
         */
        public enum State { QUEUED, WORKING, LOADED, COMPLETE, CANCELLED }

        /**
         * The manager sets CANCELLED from the main thread while load or save runs on the worker.
         */
        volatile State state = State.QUEUED;
        /**
         * Milliseconds since the epoch when the file was written; save sets it and load reads it
         * back.
         */
        long timestamp;
        String playlistId;
        String name;
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            playlistId = playlist.playlistId;
            name = playlist.name;
            files = playlist.files;
            titles = playlist.titles;
            descriptions = playlist.descriptions;
            trackTypes = playlist.trackTypes;
        }

        boolean isBusy() {
            return state == State.QUEUED || state == State.WORKING;
        }

        /**
         * A missing file throws FileNotFoundException, a file that does not parse an IOException;
         * either leaves the store COMPLETE with nothing loaded.
         */
        void load(Context context, String filename) throws IOException {
            // A cancel set before the call means the file is never opened and the state stays
            // CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.WORKING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                // Cancel is checked once per line, so reading a long file stops early; the newline
                // is added back because readLine strips it.
                while ((line = reader.readLine()) != null && state != State.CANCELLED) {
                    text.append(line).append('\n');
                }
                // A cancelled read returns with every field unchanged, and the finally block
                // leaves CANCELLED as it is.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text.toString());
                // Each get throws JSONException for a missing key or a wrong type, which is
                // rethrown below as an IOException.
                timestamp = json.getLong("timestamp");
                playlistId = json.getString("id");
                name = json.getString("name");
                files = toList(json.getJSONArray("files"));
                titles = toList(json.getJSONArray("titles"));
                descriptions = toList(json.getJSONArray("descriptions"));
                trackTypes = toList(json.getJSONArray("trackTypes"));
                state = State.LOADED;
            } catch (JSONException e) {
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                // Only an error leaves WORKING here: success has already set LOADED and a cancel
                // keeps CANCELLED, so a failed load, including a missing file, ends COMPLETE.
                if (state == State.WORKING) {
                    state = State.COMPLETE;
                }
            }
        }

        void save(Context context, String filename) throws IOException {
            if (state == State.CANCELLED) {
                return;
            }
            state = State.WORKING;
            try {
                // The timestamp is set before the text is built, so the store in memory matches
                // what gets written.
                timestamp = System.currentTimeMillis();
                String text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlistId)
                        .put("name", name)
                        .put("files", new JSONArray(files))
                        .put("titles", new JSONArray(titles))
                        .put("descriptions", new JSONArray(descriptions))
                        .put("trackTypes", new JSONArray(trackTypes))
                        .toString();
                // A cancel that lands while the JSON is built stops here, before the file is
                // opened, so the old file is left as it was.
                if (state == State.CANCELLED) {
                    return;
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(text.getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Reached after a normal write too, so a successful save ends COMPLETE, never
                // LOADED.
                if (state == State.WORKING) {
                    state = State.COMPLETE;
                }
            }
        }

        private static List<String> toList(JSONArray array) throws JSONException {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
    }

    /**
     * Appends the resource entries whose files the seeded lists lack to those same lists.
     */
    public static class PlaylistExpander {
        public enum State { QUEUED, WORKING, COMPLETE, CANCELLED }

        volatile State state = State.QUEUED;
        private final String playlistId;
        private final String name;
        /**
         * Seeded by the caller before build, which appends to these same lists and hands them to
         * the new Playlist.
         */
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        List<String> descriptions = new ArrayList<>();
        List<String> trackTypes = new ArrayList<>();
        /**
         * Empty until withResources is called, so build then just wraps the seeded lists.
         */
        private String[] resourceFiles = new String[0];
        private String[] resourceTitles;
        private String[] resourceDescriptions;
        private String[] resourceTrackTypes;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * The four arrays are read at the same index, so each must be at least as long as files;
         * returns this so the call chains into build.
         */
        PlaylistExpander withResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            resourceFiles = files;
            resourceTitles = titles;
            resourceDescriptions = descriptions;
            resourceTrackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when cancelled.
         */
        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.WORKING;
            // E.g. seeded files [a.mp3] and resource files [a.mp3, b.mp3] append only b.mp3 with
            // its title, description and track type; a file listed twice in the resources is added
            // once.
            for (int i = 0; i < resourceFiles.length; i++) {
                // Cancel is checked per resource entry; entries appended before it stay in the
                // lists even though null is returned.
                if (isCancelled()) {
                    return null;
                }
                if (!files.contains(resourceFiles[i])) {
                    files.add(resourceFiles[i]);
                    titles.add(resourceTitles[i]);
                    descriptions.add(resourceDescriptions[i]);
                    trackTypes.add(resourceTrackTypes[i]);
                }
            }
            state = State.COMPLETE;
            return new Playlist(playlistId, name, files, titles, descriptions, trackTypes);
        }
    }
}
