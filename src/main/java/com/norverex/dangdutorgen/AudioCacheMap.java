/*
 * Keeps per-key download state in an access-ordered LinkedHashMap guarded by the object's lock, so
 * every read or write marks its key as recently used. A put past capacity evicts the least
 * recently used key and hands a cached one's file to FileDeleteTask. Status changes go to
 * statusListener outside the lock and deletion results to deleteCallback. save and load turn the
 * map into a tab-separated private file and back, and mergeFrom joins two maps by timestamp.
 */
package com.norverex.dangdutorgen;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache index, least recently used first. Past its capacity the map drops its
 * least recently used item and deletes that item's cached file.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean ok);
    }

    /**
     * With capacity 0 every put is evicted at once, so this map stays empty.
     */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    /**
     * Both hooks can be set after construction from other threads; users copy them into a local
     * before the null check.
     */
    volatile AudioCacheControl.StatusListener statusListener;
    volatile DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        // The true flag selects access order: get and put move a key to the end, so the eldest
        // entry is the least recently used one.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with capacity 2 holding a and b, a used least recently, putting c makes
                // size 3 > 2, so a is removed and, if cached, its file deleted.
                if (size() <= AudioCacheMap.this.capacity) return false;
                if (eldest.getValue().cached) deleteFile(eldest.getKey());
                return true;
            }
        };
    }

    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean ok) {
                // The callback is read when the delete finishes, so one set or cleared in the
                // meantime is the one used.
                DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onDeleted(key, path, ok);
            }
        }).execute(path);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static long time(String timestamp) {
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            // An unparsable timestamp counts as 0, so it loses any merge against a numeric one.
            return 0;
        }
    }

    /**
     * A new item or a changed status goes to statusListener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            // Checked before item() creates the entry, so a new key always reports a change, even
            // to READY.
            changed = item == null || item.status != status;
            item(key).status = status;
        }
        // The listener runs after the lock is released, so it can call back into this map.
        AudioCacheControl.StatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        // In access order even get() reorders entries, so reads change the map and take the lock
        // as writes do.
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.READY;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a new detached item whose changes never reach the map; a known key
        // returns the live item.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * The map is built before its service has a Context, so the folder comes from Environment.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.norverex.dangdutorgen/cache/audio").getPath();
    }

    /**
     * The item's file in getDirectory(), named after the key's hash and keeping its extension.
     */
    public String getFilePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // Example: a key whose last segment is a.b.mp3 and whose hashCode is -1 maps to
        // ffffffff.mp3; with no dot in the last segment the name is the hex hash alone.
        return new File(getDirectory(), Integer.toHexString(key.hashCode())
            + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    /**
     * Returns a timestamp later than the item's current one.
     */
    public synchronized String newTimestamp(String key) {
        CacheItem item = items.get(key);
        long last = item != null ? time(item.timestamp) : 0;
        // Example: stored 5000 and clock 4000 give 5001, so a key's timestamps keep rising even if
        // the clock goes back.
        return Long.toString(Math.max(System.currentTimeMillis(), last + 1));
    }

    public synchronized void setTimestamp(String key, String timestamp) {
        item(key).timestamp = timestamp;
    }

    /**
     * A short text about the item's cached file, empty when there is none.
     */
    public String getDetail(String key) {
        File file = new File(getFilePath(key));
        return isCached(key) && file.exists() ? file.getName() + ", " + file.length() + " bytes" : "";
    }

    /**
     * Adds the other map's items. Where both hold a key the later timestamp wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // The other map is copied under its own lock and merged under this one, so the two locks
        // are never held together.
        synchronized (other) {
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // A tie keeps this map's item. Winners are the other map's CacheItem objects
                // themselves, shared from then on, and each put may evict.
                if (mine == null || time(entry.getValue().timestamp) > time(mine.timestamp)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the map to the private file name, one tab-separated line an item: key, status,
     * progress, cached and timestamp.
     */
    void save(Context context, String name) throws IOException {
        StringBuilder text = new StringBuilder();
        // The text is built under the lock and written after it, so storage writes do not hold
        // other callers up.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.status.name()).append('\t')
                    .append(item.progress).append('\t').append(item.cached).append('\t')
                    .append(item.timestamp).append('\n');
            }
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    static AudioCacheMap load(Context context, String name, int capacity) throws IOException {
        // No delete callback, but with more lines than capacity the oldest lines are evicted while
        // loading and cached ones go to deleteFile.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields: a line ending in a tab with an empty
                // timestamp still gives five fields.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.progress = Integer.parseInt(fields[2]);
                item.cached = Boolean.parseBoolean(fields[3]);
                item.timestamp = fields[4];
                map.items.put(fields[0], item);
            }
        } catch (RuntimeException e) {
            // A short line, an unknown status name or a bad number is rethrown as IOException; a
            // missing file passes through as FileNotFoundException.
            throw new IOException(e);
        }
        return map;
    }
}
