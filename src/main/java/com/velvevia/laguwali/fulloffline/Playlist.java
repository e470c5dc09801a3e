/*
 * Keeps a playlist's fields and tracks, plus two helpers that build one. PlaylistFile turns a
 * playlist into flat properties, keyed by field name and by "track.<i>.<field>". It stores them in
 * a private app file with a save timestamp, and it rebuilds a playlist from a loaded file.
 * PlaylistExpander builds a playlist from parallel arrays and resolves each file against a base
 * path. Each helper keeps a volatile state so the main thread can cancel while a worker runs:
 * readPlaylist and expand check it between tracks, and a cancelled state is never turned into
 * DONE. On a file made with the no-argument constructor, open must run before readPlaylist, since
 * readPlaylist reads only the properties already loaded.
 */
package com.velvevia.laguwali.fulloffline;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A named list of tracks with the details the playlist managers copy.
 */
public class Playlist {
    final String id;
    final String name;
    String description;
    String imageUri;
    String author;
    String basePath;
    String album;
    String artist;
    String artworkUri;
    /**
     * Filled in place by PlaylistFile.readPlaylist and PlaylistExpander.expand. Its size is
     * written as the "tracks" count, and each index i becomes the "track.<i>." keys.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * A playlist file among the app's files: a properties file that holds the time it was saved,
     * each field and each track's fields. A null field is left out and reads back as null.
     */
    public static class PlaylistFile {
        /**
         * READING and WRITING mark work in progress, while DONE, ERROR and CANCELLED are end
         * states; finishState changes any state but CANCELLED to DONE.
         */
        enum FileState { IDLE, READING, WRITING, DONE, CANCELLED, ERROR }

        /**
         * Set to CANCELLED from the main thread while a worker thread reads.
         */
        volatile FileState state = FileState.IDLE;
        /**
         * Milliseconds since the epoch, set by save from System.currentTimeMillis() and by open
         * from the stored "timestamp" key; it stays 0 until one of them runs.
         */
        long timestamp;
        private final Properties properties = new Properties();

        PlaylistFile() {
        }

        /**
         * Copies each non-null field and track field. No "timestamp" key is added until save runs.
         */
        PlaylistFile(Playlist playlist) {
            put("id", playlist.id);
            put("name", playlist.name);
            put("description", playlist.description);
            put("imageUri", playlist.imageUri);
            put("author", playlist.author);
            put("basePath", playlist.basePath);
            put("album", playlist.album);
            put("artist", playlist.artist);
            put("artworkUri", playlist.artworkUri);
            // Stored as text, e.g. "3" for three tracks. readPlaylist parses it back to know how
            // many indexed keys to read.
            put("tracks", String.valueOf(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                final AudioItem track = playlist.tracks.get(i);
                put("track." + i + ".title", track.title);
                put("track." + i + ".location", track.location);
                put("track." + i + ".description", track.description);
                put("track." + i + ".type", track.type);
            }
        }

        /**
         * Reads the file and its timestamp. A file that is not a playlist file leaves the state
         * ERROR.
         */
        void open(Context context, String name) throws IOException {
            state = FileState.READING;
            // Opens the named file among the app's private files; try-with-resources closes it
            // whether loading succeeds or throws.
            try (InputStream in = context.openFileInput(name)) {
                properties.load(in);
                // A missing "timestamp" key makes parseLong(null) throw NumberFormatException,
                // which is an IllegalArgumentException. Properties.load throws the same type on a
                // malformed escape, so both cases land in the second catch.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
            }
            catch (IOException iox) {
                state = FileState.ERROR;
                throw iox;
            }
            catch (IllegalArgumentException iax) {
                state = FileState.ERROR;
                // Returns without finishState so the state stays ERROR for hasError to report;
                // unlike an I/O failure, nothing is thrown.
                return;
            }
            finishState();
        }

        Playlist readPlaylist(Context context) {
            state = FileState.READING;
            // An absent key gives a null field, which matches put leaving null values out.
            final Playlist playlist = new Playlist(properties.getProperty("id"), properties.getProperty("name"));
            playlist.description = properties.getProperty("description");
            playlist.imageUri = properties.getProperty("imageUri");
            playlist.author = properties.getProperty("author");
            playlist.basePath = properties.getProperty("basePath");
            playlist.album = properties.getProperty("album");
            playlist.artist = properties.getProperty("artist");
            playlist.artworkUri = properties.getProperty("artworkUri");
            // A file with no "tracks" key yields an empty track list.
            final int count = Integer.parseInt(properties.getProperty("tracks", "0"));
            // Checked before each track. Once cancelled, the tracks read so far stay in the list
            // and finishState leaves CANCELLED in place.
            for (int i = 0; i < count && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(properties.getProperty("track." + i + ".title"),
                        properties.getProperty("track." + i + ".location"),
                        properties.getProperty("track." + i + ".description"),
                        properties.getProperty("track." + i + ".type")));
            }
            finishState();
            return playlist;
        }

        /**
         * Writes the playlist this file was made from, with the current time.
         */
        void save(Context context, String name) throws IOException {
            state = FileState.WRITING;
            timestamp = System.currentTimeMillis();
            // The timestamp joins the properties before storing, so a later open of this file
            // reads back the same value.
            put("timestamp", String.valueOf(timestamp));
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                properties.store(out, null);
            }
            catch (IOException iox) {
                state = FileState.ERROR;
                throw iox;
            }
            finishState();
        }

        boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        boolean hasError() {
            return state == FileState.ERROR;
        }

        boolean isReading() {
            return state == FileState.READING;
        }

        boolean isWriting() {
            return state == FileState.WRITING;
        }

        private void finishState() {
            if (state != FileState.CANCELLED) {
                state = FileState.DONE;
            }
        }

        private void put(String key, String value) {
            // Properties cannot hold a null value, so a null is skipped; reading that key back
            // then gives null.
            if (value != null) {
                properties.setProperty(key, value);
            }
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files, titles, descriptions and types, each
     * file resolved against basePath.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Cancelled from the main thread while a worker thread expands.
         */
        private volatile State state = State.PENDING;
        private final Playlist playlist;
        String description;
        String imageUri;
        String author;
        String basePath;
        String album;
        String artist;
        String artworkUri;

        PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Runs at most once. Any state other than PENDING, including a cancel made before this
         * call, returns at once with nothing added.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state != State.PENDING) {
                return this;
            }
            state = State.RUNNING;
            playlist.description = description;
            playlist.imageUri = imageUri;
            playlist.author = author;
            playlist.basePath = basePath;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artworkUri = artworkUri;
            // The cancel check sits in the loop condition, so no further track is added once
            // cancel sets CANCELLED.
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                final String location = (basePath != null) ? URI.create(basePath).resolve(files[i]).toString() : files[i];
                // The files array alone sets the track count. A shorter titles, descriptions or
                // types array gives "" for the missing entries, e.g. three files and two titles
                // leave the third title empty.
                playlist.tracks.add(new AudioItem(at(titles, i), location, at(descriptions, i), at(trackTypes, i)));
            }
            // Only a run that was not cancelled ends in DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        Playlist getResult() {
            // Also returns the playlist while PENDING or RUNNING; in the RUNNING case it may be
            // only partly filled.
            return isCancelled() ? null : playlist;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String at(String[] values, int i) {
            return (i < values.length) ? values[i] : "";
        }
    }
}
