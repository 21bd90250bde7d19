/*
 * Holds a playlist's metadata and tracks, and turns it to and from a JSON file in the app's
 * private files. PlaylistLoader reads a file into a new Playlist, or writes the one it was built
 * with or last read. Both go through metadata() and setMetadata() in the order of KEYS, and both
 * publish a volatile state that other threads can poll or set to CANCELLED. PlaylistExpander fills
 * its own inherited fields and tracks, then copies them into a plain Playlist in build().
 */
package com.Dalbetec.goodapp;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    /** The keys of the metadata in a saved playlist, in the order of metadata(). */
    private static final String[] KEYS = {"id", "name", "description", "language", "category",
            "version", "source", "author", "artwork"};

    public String id;
    public String name;
    public String description;
    public String language;
    public String category;
    public String version;
    public String source;
    public String author;
    public String artwork;
    /**
     * Final but mutable: loaders and expanders add to this list directly, and build() puts the
     * same AudioItem objects into the new list rather than copies.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Index i pairs with KEYS[i], so a new field must go into metadata, setMetadata and KEYS at
     * the same position, or saved files shift their keys.
     */
    String[] metadata() {
        return new String[] {id, name, description, language, category, version, source, author,
                artwork};
    }

    /**
     * Needs at least nine entries, or it throws ArrayIndexOutOfBoundsException; null entries are
     * stored as they are.
     */
    void setMetadata(String[] values) {
        id = values[0];
        name = values[1];
        description = values[2];
        language = values[3];
        category = values[4];
        version = values[5];
        source = values[6];
        author = values[7];
        artwork = values[8];
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's files folder, with the time it
     * was saved. Setting state to CANCELLED from another thread stops a running load.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, LOADING, SAVING, DONE, ERROR, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read as a playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file and keeps its CANCELLED
            // state.
            if (LoadState.CANCELLED == state) {
                return;
            }
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is copied into memory before parsing, because JSONObject needs
                // the complete text.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist read = new Playlist(null, null);
                String[] values = new String[KEYS.length];
                for (int i = 0; i < KEYS.length; i++) {
                    // org.json's put with a null value removes the key, so save leaves null fields
                    // out, and optString with a null fallback turns the missing keys back into
                    // null; only tracks and timestamp are required.
                    values[i] = json.optString(KEYS[i], null);
                }
                read.setMetadata(values);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel during the track loop returns with no exception, with state still
                    // CANCELLED and playlist unchanged.
                    if (LoadState.CANCELLED == state) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // A file without timestamp or tracks throws JSONException, which ends as an
                // IOException with state ERROR.
                timestamp = json.getLong("timestamp");
                // Assigned only after the whole file has parsed, so a failed or cancelled load
                // keeps the earlier playlist.
                playlist = read;
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                // JSON errors are wrapped so callers catch one exception type;
                // FileNotFoundException passes through the second catch unchanged.
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor or read by the last load; with neither,
         * playlist is null and metadata() throws NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            try {
                JSONObject json = new JSONObject();
                String[] values = playlist.metadata();
                for (int i = 0; i < KEYS.length; i++) {
                    json.put(KEYS[i], values[i]);
                }
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                // The timestamp field is updated before the write, so it changes even when the
                // write then fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        /** The playlist that the last load read. */
        public Playlist createPlaylist(Context context) {
            // Returns the same object on every call: the one from the last successful load, or
            // else the one given to the constructor; context is not used.
            return playlist;
        }

        public boolean hasError() {
            return LoadState.ERROR == state;
        }

        public boolean isCancelled() {
            return LoadState.CANCELLED == state;
        }

        public boolean isLoading() {
            return LoadState.LOADING == state;
        }

        public boolean isSaving() {
            return LoadState.SAVING == state;
        }
    }

    /**
     * Builds a playlist from the given metadata, which it holds in its own Playlist fields, and
     * one track per entry of the arrays that addTracks is given. cancel() from another thread
     * stops it.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * Set only by addTracks, build and cancel; the is... methods below combine the three.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            // The loop stops at the next index once cancel() is seen and keeps the tracks already
            // added; titles, descriptions or trackTypes shorter than files throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A new plain Playlist is built so that later addTracks calls don't change a result
            // already handed out; build also runs after cancel.
            Playlist playlist = new Playlist(id, name);
            playlist.setMetadata(metadata());
            playlist.tracks.addAll(tracks);
            finished = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * For example, after cancel() with no addTracks, isPending and isRunning are both false
         * and isCancelled is true.
         */
        public boolean isPending() {
            return !started && !cancelled;
        }

        /**
         * True only between an uncancelled addTracks and build.
         */
        public boolean isRunning() {
            return started && !finished && !cancelled;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
