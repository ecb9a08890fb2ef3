/*
 * Holds a playlist's metadata and an unmodifiable copy of its tracks, with two helpers that
 * produce one. PlaylistLoader keeps a parsed JSON object between calls: read fills it from an
 * internal file, getPlaylist turns it into a Playlist, and write serialises the Playlist given to
 * the constructor; each state change goes through moveTo, which never leaves CANCELLED.
 * PlaylistExpander pairs the i-th entries of four arrays into AudioItems and checks a volatile
 * cancel flag between items. Both can be cancelled from another thread while they run.
 */
package com.LorroNia.baibuli;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its metadata and its tracks. PlaylistLoader reads and writes it as an internal file
 * (JSON); PlaylistExpander builds it from the four parallel string arrays of the resources.
 */
public class Playlist {
    final String id;
    final String title;
    String author;
    String coverImage;
    String description;
    String language;
    final List<AudioItem> tracks;

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        // The list is copied and then wrapped, so later changes to the caller's list do not reach
        // tracks and tracks cannot be changed through this object.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Reads a playlist from an internal file, or writes one to it. Cancelling means setting state
     * to CANCELLED; a cancelled loader keeps that state.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set by another thread is seen by the isCancelled checks in
         * the read loop.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;
        /**
         * Set only by a read that parsed the file; getPlaylist needs it, so read must have
         * completed first.
         */
        private JSONObject data;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such internal file.
         */
        void read(Context context, String name) throws IOException {
            // A loader that is already cancelled returns without opening the file, leaving data
            // unset and throwing nothing.
            if (!moveTo(LoaderState.RUNNING)) {
                return;
            }
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                // The whole file is buffered before decoding, so a UTF-8 character split across
                // two 4096-byte blocks still decodes correctly; reading stops early once
                // cancelled.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                // A cancel during or just after reading returns with no data and no exception; the
                // stream is still closed by the try-with-resources.
                if (isCancelled()) {
                    return;
                }
                data = new JSONObject(bytes.toString("UTF-8"));
                // A missing "timestamp" throws JSONException, so the file counts as not a playlist
                // and state becomes FAILED.
                timestamp = data.getLong("timestamp");
                // If a cancel arrived after parsing, state stays CANCELLED even though data and
                // timestamp are already set.
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException so callers handle one exception type; a
                // FileNotFoundException is an IOException and goes to the next handler.
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a playlist file: " + name, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /**
         * The playlist that read found.
         */
        Playlist getPlaylist(Context context) throws IOException {
            try {
                // "tracks" and "id" are required, since their get calls throw when the key is
                // missing; every other field uses optString, which gives "" when the key is
                // missing.
                JSONArray items = data.getJSONArray("tracks");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    tracks.add(new AudioItem(item.optString("title"), item.optString("path"),
                            item.optString("description"), item.optString("type")));
                }
                Playlist result = new Playlist(data.getString("id"), data.optString("title"), tracks);
                result.author = data.optString("author");
                result.coverImage = data.optString("coverImage");
                result.description = data.optString("description");
                result.language = data.optString("language");
                return result;
            } catch (JSONException e) {
                // Sets FAILED even when the earlier read ended in DONE.
                moveTo(LoaderState.FAILED);
                throw new IOException("Not a playlist file", e);
            }
        }

        void write(Context context, String name) throws IOException {
            // The result of moveTo is not checked here: a cancelled loader still writes the file,
            // and its state stays CANCELLED throughout.
            moveTo(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any existing internal file of that name.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // org.json's put removes the key when the value is null, so null metadata is left
                // out and comes back as "" through read's optString.
                json.put("author", playlist.author);
                json.put("coverImage", playlist.coverImage);
                json.put("description", playlist.description);
                json.put("language", playlist.language);
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", items);
                // Encoded as UTF-8, the charset read decodes with.
                out.write(json.toString().getBytes("UTF-8"));
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist not written: " + name, e);
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            }
        }

        /** Moves to the given state unless cancelled; returns false if cancelled. */
        private synchronized boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist of AudioItems from parallel arrays of files, titles, descriptions and
     * track types. cancel() may be called from another thread while build runs.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String author;
        String coverImage;
        String description;
        String language;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * started is set when build begins and finished on every exit from it; isPending and
         * isRunning combine them with cancelled: before build neither started nor finished, during
         * build started only, after build both.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null when the arrays are missing or of different lengths, or when cancelled.
         */
        Playlist build() {
            started = true;
            try {
                // setTracks stores the arrays it is given without copying; build needs all four
                // set and of equal length, so 3 files with 2 titles give null.
                if (files == null || titles == null || descriptions == null || trackTypes == null
                        || titles.length != files.length || descriptions.length != files.length
                        || trackTypes.length != files.length) {
                    return null;
                }
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < files.length; i++) {
                    // Checked before each item; a cancel after the last item is caught by the
                    // check on return.
                    if (cancelled) {
                        return null;
                    }
                    tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
                }
                Playlist result = new Playlist(id, title, tracks);
                result.author = author;
                result.coverImage = coverImage;
                result.description = description;
                result.language = language;
                return cancelled ? null : result;
            } finally {
                // Set on every exit, the null returns included, so isRunning turns false once
                // build ends.
                finished = true;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started && !cancelled;
        }

        boolean isRunning() {
            return started && !finished;
        }
    }
}
