/*
 * Holds a playlist in final fields whose four track arrays are indexed together, plus two helpers
 * that produce one. Builder collects the fields and checks the array lengths in build().
 * FileHandler reads a properties file into a Builder, which the Playlist(FileHandler, Context)
 * constructor turns into a Playlist, and it writes a Playlist back. Both helpers carry a volatile
 * state that another thread can set to CANCELLED, and their synchronized moveTo() never undoes
 * that.
 */
package com.galretec.mohamad;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A playlist and its tracks: track i is files[i], titles[i], descriptions[i] and trackTypes[i].
 */
public class Playlist {

    public final String id;
    public final String kind;
    public final String title;
    public final String description;
    public final String subtitle;
    public final String artwork;
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    /** The playlist that the handler has loaded. */
    public Playlist(FileHandler handler, Context context) {
        // Uses the handler's builder directly rather than build(); it is set only when load()
        // reaches FINISHED, and load() gives all four arrays the same length.
        this(handler.loaded);
    }

    private Playlist(Builder builder) {
        id = builder.id;
        kind = builder.kind;
        title = builder.title;
        description = builder.description;
        subtitle = builder.subtitle;
        artwork = builder.artwork;
        // These are the builder's own array references, so changing those arrays afterwards
        // changes this playlist.
        files = builder.files;
        titles = builder.titles;
        descriptions = builder.descriptions;
        trackTypes = builder.trackTypes;
    }

    public static class Builder {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that isCancelled() sees a cancel from another thread without locking.
         */
        public volatile State state = State.PENDING;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        private final String id;
        private final String kind;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        public Builder(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // RUNNING is not set over a cancel, but the tracks are still stored.
            moveTo(State.RUNNING);
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null when the four track arrays differ in length. */
        public Playlist build() {
            // FINISHED is set even when null is returned. For example, files and titles of 10
            // entries with descriptions of 9 give null.
            moveTo(State.FINISHED);
            if (titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) {
                return null;
            }
            return new Playlist(this);
        }

        /**
         * Synchronized with moveTo(), so a cancel and a move cannot interleave and lose the
         * cancel.
         */
        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** A cancel is never overwritten. */
        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }

    /**
     * Loads a playlist from an app file, or saves one to it, as properties with the time of saving.
     */
    public static class FileHandler {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null for a handler made to load; only save() reads it.
         */
        private final Playlist playlist;
        /**
         * Set only when load() reaches FINISHED; the Playlist(FileHandler, Context) constructor
         * reads it.
         */
        private Builder loaded;

        /** To load a playlist. */
        public FileHandler() {
            this(null);
        }

        /** To save the playlist. */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's file of that name: FileNotFoundException when there is none, IOException
         * when it can't be read, and state FAILED when its content makes no sense.
         */
        public void load(Context context, String name) throws IOException {
            // A handler that is already cancelled stays CANCELLED, and the file is still read.
            moveTo(State.RUNNING);
            Properties properties = new Properties();
            int count;
            // FileNotFoundException from openFileInput() and other read errors are IOExceptions
            // that leave this method with the state still RUNNING.
            try (InputStream in = context.openFileInput(name)) {
                properties.load(in);
                // A missing value gives parseLong(null), which throws NumberFormatException, an
                // IllegalArgumentException. Properties.load() throws that same type for a
                // malformed escape, and both make count -1.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                count = Integer.parseInt(properties.getProperty("tracks"));
            } catch (IllegalArgumentException e) {
                count = -1;
            }
            String id = properties.getProperty("id");
            // A negative count such as tracks=-3 fails too, since parseInt accepts the sign.
            if (id == null || count < 0) {
                moveTo(State.FAILED);
                return;
            }
            // kind is null when the file has no kind entry.
            Builder builder = new Builder(id, properties.getProperty("kind"));
            builder.title = properties.getProperty("title");
            builder.description = properties.getProperty("description");
            builder.subtitle = properties.getProperty("subtitle");
            builder.artwork = properties.getProperty("artwork");
            String[] files = new String[count];
            String[] titles = new String[count];
            String[] descriptions = new String[count];
            String[] trackTypes = new String[count];
            for (int i = 0; i < count; i++) {
                // Checked once per track; a cancel leaves loaded unset and the state CANCELLED.
                if (isCancelled()) {
                    return;
                }
                // Missing track entries are stored as null.
                files[i] = properties.getProperty("track." + i + ".file");
                titles[i] = properties.getProperty("track." + i + ".title");
                descriptions[i] = properties.getProperty("track." + i + ".description");
                trackTypes[i] = properties.getProperty("track." + i + ".type");
            }
            loaded = builder.setTracks(files, titles, descriptions, trackTypes);
            moveTo(State.FINISHED);
        }

        /** Writes the playlist to the app's file of that name, with the time of saving. */
        public void save(Context context, String name) throws IOException {
            // Taken just before writing, so a later load reports the time of this save.
            timestamp = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", String.valueOf(timestamp));
            put(properties, "id", playlist.id);
            put(properties, "kind", playlist.kind);
            put(properties, "title", playlist.title);
            put(properties, "description", playlist.description);
            put(properties, "subtitle", playlist.subtitle);
            put(properties, "artwork", playlist.artwork);
            // The count comes from files alone, so titles, descriptions and trackTypes must be at
            // least as long; build() makes them equal.
            properties.setProperty("tracks", String.valueOf(playlist.files.length));
            for (int i = 0; i < playlist.files.length; i++) {
                put(properties, "track." + i + ".file", playlist.files[i]);
                put(properties, "track." + i + ".title", playlist.titles[i]);
                put(properties, "track." + i + ".description", playlist.descriptions[i]);
                put(properties, "track." + i + ".type", playlist.trackTypes[i]);
            }
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // store() also writes a date comment line, which Properties.load() skips.
                properties.store(out, null);
            }
        }

        /** Properties hold no null, so a missing value is left out and reads back as null. */
        private static void put(Properties properties, String key, String value) {
            if (value != null) {
                properties.setProperty(key, value);
            }
        }

        /** A cancel is never overwritten. */
        private synchronized void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }
    }
}
