/*
 * Holds a playlist's fields, with its tracks as four parallel arrays where index i of each
 * describes one track. It also has two helpers meant for background work. PlaylistFile reads JSON
 * text from the app's private storage with load, turns it into a Playlist with parse, or writes
 * one with save; a volatile state lets another thread cancel a load and lets callers poll
 * progress. PlaylistExpander merges a playlist's own tracks with resource tracks into a new
 * Playlist, skips any later track whose file is already present, and can be cancelled from another
 * thread.
 */
package com.norverex.dangdutorgen;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A playlist: its metadata and the parallel track arrays files, titles, descriptions and
 * trackTypes.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String coverImage;
    public String author;
    public String genre;
    /**
     * The arrays start empty rather than null, so a new playlist can be saved and iterated with no
     * tracks.
     */
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes a playlist as a JSON file in the app's private files.
     */
    public static class PlaylistFile {
        /**
         * Shared with PlaylistExpander, which never sets FAILED.
         */
        public enum TaskState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /** set to CANCELLED by the managers from another thread */
        volatile TaskState state = TaskState.PENDING;
        /** last modified time of the file loaded */
        long lastModified;
        private Playlist playlist;
        /**
         * Holds the text read by load until parse is called, so parse needs load to have run
         * first.
         */
        private String text;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the private file. Throws FileNotFoundException when there is none, and ends
         * CANCELLED when a cancel arrives meanwhile.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel set before load starts makes it return at once, without opening the file or
            // setting text.
            if (state == TaskState.CANCELLED) return;
            state = TaskState.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                // Taken once the file is open, before any reading.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // The read happens before the cancel test, so a chunk read just as the cancel
                // arrives is dropped. text then holds only what came before it.
                while ((n = in.read(buffer)) > 0 && state != TaskState.CANCELLED) {
                    out.write(buffer, 0, n);
                }
                // The bytes are decoded as UTF-8 only after all of them are in, so a character
                // split across two buffers still comes out whole.
                text = out.toString("UTF-8");
            } catch (IOException e) {
                // A missing file arrives here as FileNotFoundException, which is an IOException,
                // so the state becomes FAILED before the exception is rethrown.
                state = TaskState.FAILED;
                throw e;
            }
            // A cancel that arrived during reading leaves CANCELLED in place.
            if (state != TaskState.CANCELLED) state = TaskState.FINISHED;
        }

        /**
         * Returns the playlist read by load
         */
        public Playlist parse(Context context) throws IOException {
            try {
                // Bad JSON or a missing array throws JSONException, which becomes an IOException
                // and sets FAILED. The four string fields fall back to null when they are absent,
                // but all four arrays are required.
                JSONObject json = new JSONObject(text);
                Playlist ret = new Playlist(json.optString("id", null), json.optString("name", null));
                ret.description = json.optString("description", null);
                ret.coverImage = json.optString("coverImage", null);
                ret.author = json.optString("author", null);
                ret.genre = json.optString("genre", null);
                ret.files = strings(json.getJSONArray("files"));
                ret.titles = strings(json.getJSONArray("titles"));
                ret.descriptions = strings(json.getJSONArray("descriptions"));
                ret.trackTypes = strings(json.getJSONArray("trackTypes"));
                return ret;
            } catch (JSONException e) {
                state = TaskState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * Writes the playlist to the private file
         */
        public void save(Context context, String filename) throws IOException {
            // Unlike load, save ignores an earlier cancel and overwrites state with RUNNING.
            state = TaskState.RUNNING;
            // MODE_PRIVATE replaces any existing file with this name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // org.json drops a key put with null, so a null field is saved as a missing key,
                // and parse's fallback reads it back as null.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("coverImage", playlist.coverImage);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("files", new JSONArray(playlist.files));
                json.put("titles", new JSONArray(playlist.titles));
                json.put("descriptions", new JSONArray(playlist.descriptions));
                json.put("trackTypes", new JSONArray(playlist.trackTypes));
                // Written as UTF-8 in a single write, matching the decoding in load.
                out.write(json.toString().getBytes("UTF-8"));
                // FINISHED is set before the stream closes, so an IOException from closing still
                // turns the state into FAILED.
                state = TaskState.FINISHED;
            } catch (IOException | JSONException e) {
                state = TaskState.FAILED;
                // Callers see only IOException; a JSONException is wrapped in one.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private static String[] strings(JSONArray array) throws JSONException {
            String[] ret = new String[array.length()];
            for (int i = 0; i < ret.length; i++) ret[i] = array.getString(i);
            return ret;
        }

        public boolean isPending() {
            return state == TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        public boolean isFinished() {
            return state == TaskState.FINISHED;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        public boolean isFailed() {
            return state == TaskState.FAILED;
        }
    }

    /**
     * Builds a playlist from its own tracks followed by the resource tracks not among them yet.
     */
    public static class PlaylistExpander {
        private final String id;
        private final String name;
        public String description;
        public String coverImage;
        public String author;
        public String genre;
        /**
         * The playlist's own tracks, set by the caller before build; a null files array adds
         * nothing.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * Resource tracks appended after the playlist's own tracks, set through withResources; a
         * null files array adds nothing.
         */
        private String[] resFiles, resTitles, resDescriptions, resTrackTypes;
        /**
         * Volatile so that a cancel from another thread is seen by the loop in add and by the
         * checks in build.
         */
        private volatile PlaylistFile.TaskState state = PlaylistFile.TaskState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns this so the call can be chained after the constructor. The arrays are stored as
         * given, without a copy.
         */
        public PlaylistExpander withResources(String[] files, String[] titles,
                String[] descriptions, String[] trackTypes) {
            resFiles = files;
            resTitles = titles;
            resDescriptions = descriptions;
            resTrackTypes = trackTypes;
            return this;
        }

        /**
         * @return the expanded playlist, or null when cancelled
         */
        public Playlist build() {
            // Cancelled before it starts: nothing is built.
            if (state == PlaylistFile.TaskState.CANCELLED) return null;
            state = PlaylistFile.TaskState.RUNNING;
            ArrayList<String> f = new ArrayList<>(), t = new ArrayList<>(),
                    d = new ArrayList<>(), y = new ArrayList<>();
            // The playlist's own tracks go first, so when a file appears in both sets, its own
            // title, description and type win. Example: files [a, b] with resources [b, c] give
            // [a, b, c], and b keeps its own entries.
            add(f, t, d, y, files, titles, descriptions, trackTypes);
            add(f, t, d, y, resFiles, resTitles, resDescriptions, resTrackTypes);
            // add stops early on a cancel, so a cancel during either pass returns null instead of
            // a partial playlist.
            if (state == PlaylistFile.TaskState.CANCELLED) return null;
            Playlist ret = new Playlist(id, name);
            ret.description = description;
            ret.coverImage = coverImage;
            ret.author = author;
            ret.genre = genre;
            ret.files = f.toArray(new String[0]);
            ret.titles = t.toArray(new String[0]);
            ret.descriptions = d.toArray(new String[0]);
            ret.trackTypes = y.toArray(new String[0]);
            state = PlaylistFile.TaskState.FINISHED;
            return ret;
        }

        private void add(ArrayList<String> f, ArrayList<String> t, ArrayList<String> d,
                ArrayList<String> y, String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            if (files == null) return;
            // The other three arrays are read at the same index, so each must be at least as long
            // as its files array.
            for (int i = 0; i < files.length && state != PlaylistFile.TaskState.CANCELLED; i++) {
                // contains scans the whole list, so merging n tracks takes about n squared
                // comparisons. A repeated file within one array is also skipped after its first
                // occurrence.
                if (f.contains(files[i])) continue;
                f.add(files[i]);
                t.add(titles[i]);
                d.add(descriptions[i]);
                y.add(trackTypes[i]);
            }
        }

        /**
         * Only sets the flag; build sees it between tracks or before assembling the result, and
         * then returns null.
         */
        public void cancel() {
            state = PlaylistFile.TaskState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.TaskState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.TaskState.RUNNING;
        }

        public boolean isFinished() {
            return state == PlaylistFile.TaskState.FINISHED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.TaskState.CANCELLED;
        }
    }
}
