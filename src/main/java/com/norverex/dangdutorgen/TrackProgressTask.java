/*
 * Does one lookup per execution. doInBackground reads the duration with a MediaMetadataRetriever
 * and the saved position from the default preferences, recording an error message and code when it
 * fails. onPostExecute then passes the result or the error to the callback on the main thread.
 * After a cancel, only onCancelled reports.
 */
package com.norverex.dangdutorgen;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.util.HashMap;

/**
 * Looks up off the main thread how far a track has been played: its duration from the track
 * itself and the playback position last saved for it in the app's preferences (0 when none).
 * Error codes: -1 the track can't be read, -2 cancelled, -3 the track has no duration.
 */
public class TrackProgressTask extends AsyncTask<Void, Void, TrackProgress> {

    public interface Callback {
        void onResult(TrackProgress progress);

        void onError(String message, int code);
    }

    private final Context context;
    private final String source;
    private final String key;
    private final Callback callback;
    /**
     * Written in doInBackground, only on the error paths, and read back in onPostExecute.
     */
    private String message;
    private int code;

    /**
     * @param source the cached file, or the track's URL
     * @param key the track's file, under which its position is saved
     */
    public TrackProgressTask(Context context, String source, String key, Callback callback) {
        // Keeps the application context, so a running task does not hold on to an Activity passed
        // in.
        this.context = context.getApplicationContext();
        this.source = source;
        this.key = key;
        this.callback = callback;
    }

    /**
     * HTTP and HTTPS URLs use the overload that takes headers, here an empty map; any other source
     * is treated as a local path.
     */
    static void setDataSource(MediaMetadataRetriever retriever, String source) {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            retriever.setDataSource(source, new HashMap<String, String>());
        } else {
            retriever.setDataSource(source);
        }
    }

    @Override
    protected TrackProgress doInBackground(Void... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing duration becomes 0 and takes the no-duration branch, so the division below
            // always has a positive divisor.
            long durationMillis = duration != null ? Long.parseLong(duration) : 0;
            if (durationMillis <= 0) {
                message = "No duration: " + source;
                code = -3;
                return null;
            }
            // Looked up by key, not by source, with 0 when nothing has been saved.
            long position = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
            // Capped at 100 when the saved position lies past the end. Example: 30000 ms into
            // 120000 gives 25; 130000 gives 100.
            return new TrackProgress(position, (int) Math.min(100, position * 100 / durationMillis));
        } catch (RuntimeException e) {
            message = "Unable to read " + source + ": " + e.getMessage();
            code = -1;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    @Override
    protected void onPostExecute(TrackProgress progress) {
        // callback is used without a null check, so it must not be null.
        if (progress != null) {
            callback.onResult(progress);
        } else {
            callback.onError(message, code);
        }
    }

    @Override
    protected void onCancelled(TrackProgress progress) {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so the
        // callback gets -2 even if a result was computed.
        callback.onError("Cancelled", -2);
    }
}
