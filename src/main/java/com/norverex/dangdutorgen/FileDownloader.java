/*
 * Runs HTTP downloads on the IntentService's single worker thread, one request at a time. Each
 * request is reported through local broadcasts that copy its extras: DOWNLOADING, throttled
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Cancels are recorded on the main thread in
 * onStartCommand into the shared cancels map, keyed by URI with a time. The worker checks that map
 * before starting and before every read, and the queued cancel intent later clears its own entry.
 * Data goes to a .part file next to TO_PATH and is renamed into place only after the stream ends
 * without a cancel.
 */
package com.norverex.dangdutorgen;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras as they came (FROM_URI, TO_PATH, AUTOPLAY, AUTOPLAY_INTENT,
 * AUDIO_CACHE_FILENAME).
 */
public class FileDownloader extends IntentService {
    /**
     * A cancel carries the same FROM_URI and TIMESTAMP extras as a download, with this action in
     * place of a download action.
     */
    private static final String ACTION_CANCEL = "com.norverex.dangdutorgen.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.norverex.dangdutorgen.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.norverex.dangdutorgen.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.norverex.dangdutorgen.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.norverex.dangdutorgen.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.norverex.dangdutorgen.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.norverex.dangdutorgen.extra.ACCEPT_HEADER";
    /**
     * Compared with a cancel's recorded time: a download whose TIMESTAMP is at or below that time
     * is cancelled.
     */
    private static final String EXTRA_TIMESTAMP = "com.norverex.dangdutorgen.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.norverex.dangdutorgen.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norverex.dangdutorgen.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = "com.norverex.dangdutorgen.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.norverex.dangdutorgen.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norverex.dangdutorgen.extra.TOTAL_BYTES";

    /** time of the last cancel asked for each URI; downloads queued before it are cancelled */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    /**
     * Set in onCreate, which the service lifecycle runs before any intent reaches onStartCommand
     * or the worker.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // Names the worker thread that IntentService creates.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the download in
     * progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())
            && intent.getStringExtra(EXTRA_FROM_URI) != null) {
            // A cancel without TIMESTAMP is recorded at the current time, so it catches every
            // download of the URI already queued with an earlier or equal time. A second cancel
            // for the same URI replaces the first time.
            cancels.put(intent.getStringExtra(EXTRA_FROM_URI),
                intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is queued as well, so its turn in onHandleIntent comes only after the
        // downloads queued before it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent, String uri) {
        Long cancelTime = cancels.get(uri);
        // Example: a cancel at 1000 stops downloads stamped 900 or 1000 but not one stamped 1100,
        // which was queued after it. A request without TIMESTAMP reads as 0, so any recorded
        // cancel for its URI stops it.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    private void broadcast(Intent request, String action, String message) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra of the request, so receivers get FROM_URI, TO_PATH and the
        // rest with no lookup of their own.
        broadcastIntent.putExtras(request);
        if (message != null) broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * total is the Content-Length, or -1 when the server sent none, so a receiver can't always
     * turn progress into a percent.
     */
    private void broadcastProgress(Intent request, long progress, long total) {
        Intent broadcastIntent = new Intent(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(request);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String uri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // A request with no FROM_URI is dropped without any broadcast.
        if (uri == null) return;
        // The two-argument remove deletes the entry only if it still holds this cancel's time, so
        // a later cancel recorded in the meantime is kept.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download of the URI queued before this cancel has been handled by now.
            cancels.remove(uri, intent.getLongExtra(EXTRA_TIMESTAMP, 0));
            return;
        }
        // Checked before the file test, so a cancelled request reports CANCELLED even when the
        // file already exists.
        if (isCancelled(intent, uri)) {
            broadcast(intent, BROADCAST_CANCELLED, null);
            return;
        }
        File file = new File(toPath);
        // Without OVERWRITE, an existing file counts as downloaded and no connection is opened.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcast(intent, BROADCAST_DOWNLOADED, null);
            return;
        }
        broadcast(intent, BROADCAST_DOWNLOADING, null);
        // Written aside and renamed when complete, so a failed or cancelled download leaves no
        // file at TO_PATH.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status ends as ERROR, with the code and the reason phrase in the
            // message, e.g. HTTP 404 followed by the server's reason.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, lower-cased: text/html;
            // charset=utf-8 is checked as text/html. The list must therefore hold lower-case
            // types.
            if (type != null && unacceptable != null
                && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = connection.getContentLengthLong();
            long progress = 0, lastBroadcast = 0;
            // Creates TO_PATH's directory, which is where the .part file goes too.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check runs before every read, so a cancel stops the copy within one
                // buffer of 8192 bytes. cancelled keeps the last check's result for the test after
                // the loop. A read returning 0 or -1 ends the copy.
                while (!(cancelled = isCancelled(intent, uri)) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // Progress is throttled to one broadcast per 500 ms. Because lastBroadcast
                    // starts at 0, the first chunk always broadcasts.
                    if (now - lastBroadcast >= 500) {
                        broadcastProgress(intent, progress, total);
                        lastBroadcast = now;
                    }
                }
            }
            // Both streams are closed by now, so the .part file can be deleted.
            if (cancelled) {
                part.delete();
                broadcast(intent, BROADCAST_CANCELLED, null);
                return;
            }
            // Sends one last progress with the full count, since the throttle may have skipped the
            // final chunks.
            broadcastProgress(intent, progress, total);
            // renameTo reports failure by returning false rather than throwing. Turned into an
            // IOException, it takes the error path, which deletes the .part file.
            if (!part.renameTo(file)) throw new IOException("Unable to write " + toPath);
            broadcast(intent, BROADCAST_DOWNLOADED, null);
        } catch (IOException e) {
            part.delete();
            // Some IOExceptions carry no message, so toString is sent in that case.
            broadcast(intent, BROADCAST_ERROR, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // Runs on every path, including the early return after a cancel.
            if (connection != null) connection.disconnect();
        }
    }
}
