/*
 * Keeps a cache map of audio items keyed by URL for the current cache file, and hands downloads,
 * saves, loads and off-cache updates to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services by intent. Their replies come back as local broadcasts to four inner
 * receivers, which are registered in onCreate and unregistered in onDestroy. Item status changes
 * pass through statusBroadcaster, which stamps lastChangeTime and rebroadcasts to clients, while a
 * confirmed save moves lastSaveTime, so comparing the two tells whether a save is due. A
 * foreground download notification is held while activeDownloads is above zero; when the count
 * falls back to zero the current cache is saved and the foreground state is dropped. The static
 * cacheMaps registry holds maps by cache-file name, and the savingFileName and loadingFileName
 * fields stop the same name from being saved or loaded twice at once.
 */
package com.norverex.dangdutorgen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind through ServiceBinder and call the AudioCacheControl methods directly, or start
 * the service with one of the ACTION_ intents handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Actions that onStartCommand accepts; START and SET_ITEM match branches that do nothing.
     */
    private static final String ACTION_START = "com.norverex.dangdutorgen.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.norverex.dangdutorgen.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.norverex.dangdutorgen.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.norverex.dangdutorgen.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.norverex.dangdutorgen.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.norverex.dangdutorgen.AudioCache.action.DELETE";

    /**
     * Actions this service sends to clients through LocalBroadcastManager, each with
     * CATEGORY_DEFAULT added.
     */
    private static final String BROADCAST_STATUS_CHANGE = "com.norverex.dangdutorgen.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.norverex.dangdutorgen.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADING = "com.norverex.dangdutorgen.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.norverex.dangdutorgen.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DELETED = "com.norverex.dangdutorgen.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.norverex.dangdutorgen.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_LOADED = "com.norverex.dangdutorgen.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = "com.norverex.dangdutorgen.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_SAVED = "com.norverex.dangdutorgen.AudioCache.broadcast.SAVED";

    /**
     * Extra keys shared with the helper services; the receivers below read several of them back
     * from the helpers' replies, so a renamed key has to match on both sides.
     */
    private static final String EXTRA_STATUS = "com.norverex.dangdutorgen.extra.STATUS";
    private static final String EXTRA_FILE = "com.norverex.dangdutorgen.extra.FILE";
    private static final String EXTRA_FILENAME = "com.norverex.dangdutorgen.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norverex.dangdutorgen.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.norverex.dangdutorgen.extra.KEY";
    private static final String EXTRA_PATH = "com.norverex.dangdutorgen.extra.PATH";
    private static final String EXTRA_FROM_URI = "com.norverex.dangdutorgen.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.norverex.dangdutorgen.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.norverex.dangdutorgen.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.norverex.dangdutorgen.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.norverex.dangdutorgen.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_TIMESTAMP = "com.norverex.dangdutorgen.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.norverex.dangdutorgen.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norverex.dangdutorgen.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.norverex.dangdutorgen.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE = "com.norverex.dangdutorgen.extra.ERROR_MESSAGE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.norverex.dangdutorgen.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_PROGRESS_BYTES = "com.norverex.dangdutorgen.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.norverex.dangdutorgen.extra.TOTAL_BYTES";

    /**
     * Static registry of cache maps by cache-file name, created lazily by putCacheMap as a
     * ConcurrentHashMap; startSaving puts a map here before starting the saver, and the saver
     * intent carries only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * URLs with a download in flight; the set is null whenever empty, which is why isPending
     * checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * currentFileName names the cache file that cacheMap belongs to and stays empty until
     * setCurrentFile picks one; pendingFileName is loaded once a save in flight finishes, if it is
     * non-empty.
     */
    private String currentFileName = "", pendingFileName = "";
    /**
     * Optional second listener, called after the status broadcast whenever it is not null.
     */
    private AudioCacheControl.StatusListener statusListener;
    /**
     * All three hold System.currentTimeMillis values; savingStartTime is copied into lastSaveTime
     * only when the saver confirms that save.
     */
    private long lastSaveTime, lastChangeTime, savingStartTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Count of downloads holding the foreground notification: raised in
     * startForegroundNotification, lowered by the DOWNLOADED, CANCELLED and ERROR handlers, and
     * clamped at zero.
     */
    private int activeDownloads;

    /**
     * Name of the cache file whose save is in flight, or empty; startSaving refuses a second save
     * of the same name, and saver replies for other names are ignored.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Given to every cache map this service uses; a successful delete is sent on to clients as
     * DELETED, a failure as an error carrying the path formatted into the unable_to_delete_file
     * string.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean ok) {
            if (ok) {
                broadcastDeleted(key, path); // Broadcast over to clients
            } else {
                broadcastErrorMessage(key, getString(
                    R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the service object is constructed, before onCreate; onCreate replaces it only
     * when it is null or AudioCacheMap.emptyMap, and then attaches statusBroadcaster.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(
        getCacheCapacity(), deleteListener);

    /**
     * Listener attached to every map this service adopts; stamping lastChangeTime here is what
     * makes hasPendingChanges true after any status change.
     */
    private AudioCacheControl.StatusListener statusBroadcaster =
    new AudioCacheControl.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status); // Broadcast over to clients
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Called once for each download queueDownload starts; all downloads share one notification id,
     * so the count, not the notification, tracks how many are running.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads; // count active downloads
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Fixed capacity passed to every AudioCacheMap built here.
     */
    static int getCacheCapacity() {
        return 1024;
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry under the key.
     */
    public static void putCacheMap(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(key, map);
            } else {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String key) {
        if (key == null || key.length() <= 0) return null;
        if (cacheMaps != null) {
            return cacheMaps.get(key);
        } else {
            return null;
        }
    }

    /**
     * Writes notfound_<key> as true in the private "AudioCacheService" preferences;
     * mergeAndDeleteFile reads that flag and skips such keys. apply() writes in the background and
     * returns at once.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences sp = context.getSharedPreferences(
            "AudioCacheService", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putBoolean("notfound_" + key, true);
                e.apply();
            }
        }
    }

    /**
     * Saving is skipped when a save of the same key is in flight; for example, two calls with "a"
     * before the saver replies start the saver once. The map is registered before the service
     * starts, and savingStartTime is taken at the start so that changes made during the save stay
     * pending.
     */
    private void startSaving(String key, AudioCacheMap map) {
        if (key == null || key.length() <= 0 || map == null
            || key.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(key, map);
        intent.putExtra(EXTRA_FILENAME, key);
        savingFileName = key;
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts a save only when something changed after the last confirmed save, and always under
     * currentFileName with the map in use.
     */
    private void saveCurrentCache() {
        if (!hasPendingChanges()) return;
        startSaving(currentFileName, cacheMap);
    }

    /**
     * A load of the name already loading is skipped; loadingFileName is cleared by the loader
     * receiver when the load ends. If the key was the deferred pendingFileName, that deferral is
     * cancelled because the load now runs.
     */
    final void loadFile(String key) {
        if (key == null || key.length() <= 0 || key.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, key);
        loadingFileName = key;
        startService(intent);
        if (key.equals(pendingFileName)) pendingFileName = "";
    }

    /**
     * This is true when something changed after the start of the last save the saver confirmed.
     * lastSaveTime moves only on the saver's SAVED result, so a cancelled or failed save leaves the
     * changes pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each progress update changes the text and progress of the same
     * builder; it posts on the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * This setter and the three below forward to the map in use and do nothing after onDestroy has
     * cleared cacheMap; the map holds statusBroadcaster as its listener.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress,
                                            CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final void setItemCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Unlike saveCurrentCache, this saves without checking for pending changes.
     */
    private void saveFile(String key) {
        startSaving(key, cacheMap);
    }

    /**
     * When no map is registered under key, a fresh empty map becomes current and a load is started
     * to fill it. When one is registered, it takes over the delete and status listeners; on a
     * first load the map in use is merged into it, so items added before the file was chosen carry
     * over.
     */
    private void switchCache(String key, boolean firstLoad) {
        AudioCacheMap map = getCacheMap(key);
        if (map == null) {
            cacheMap = new AudioCacheMap(
                getCacheCapacity(), deleteListener);
            cacheMap.statusListener = statusBroadcaster;
            putCacheMap(key, cacheMap);
            loadFile(key);
        } else {
            map.deleteCallback = deleteListener;
            map.statusListener = statusBroadcaster;
            if (firstLoad && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches, so currentFileName names the new map even while its load is still
        // running.
        currentFileName = key;
    }

    /**
     * With no current file yet, the initial map is adopted as key's map with a merge. With a
     * different current file, that file's map is registered and saved first, then the new key is
     * switched to without a merge. The same key is a no-op.
     */
    public final void setCurrentFile(String key) {
        if (key.length() <= 0) return;
        if (cacheMap != null) {
            if (key.equals(currentFileName)) return;
            if (currentFileName != null && currentFileName.length() > 0) {
                putCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            } else {
                switchCache(key, true);
                return;
            }
        }
        switchCache(key, false);
    }

    /**
     * The set is created on first use and dropped again by removePending once empty.
     */
    private void addPending(String key) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(key);
    }

    private void removePending(String key) {
        if (pendingUrls != null) {
            pendingUrls.remove(key);
            if (pendingUrls.isEmpty()) pendingUrls = null;
        }
    }

    /**
     * Null keys are reported as not pending instead of being looked up.
     */
    final boolean isPending(String key) {
        return (pendingUrls != null && key != null
            && pendingUrls.contains(key));
    }

    /**
     * Start download operation
     *
     * @param key audio file url to download
     */
    public final boolean startDownload(String key) {
        // Downloads without overwrite or autoplay, so a cached file whose local copy exists is
        // only reported as already cached.
        return queueDownload(key, false, false, null);
    }

    /**
     * Start download operation
     *
     * @param key   audio file url to download
     * @param overwrite true to always download the file,
     *                  false if the file already exists then
     *                  it will not be downloaded again
     * @param autoplay true to send the autoplay PendingIntent once
     *                 the file has been completely downloaded
     * @param autoplayPendingIntent PendingIntent to use to
     *                              automatically start playing the
     *                              download item
     */
    public final boolean queueDownload(String key, boolean overwrite,
                                       boolean autoplay,
                                       PendingIntent autoplayPendingIntent) {

        // Ignore requests for a file that is already pending
        if (isPending(key)) return true;

        // A key already in the pending set returns true just before this without queueing again;
        // after onDestroy cacheMap is null, so every request fails here.
        if (cacheMap == null || key == null || key.length() <= 0)
            return false;

        // File already downloaded?
        if (!overwrite && cacheMap.isCached(key)) {
            // The cached flag alone is not trusted: when the file at this path is gone, the code
            // falls through and downloads it again.
            String path = cacheMap.getFilePath(key);
            if ((new File(path)).exists()) {
                // Marks the item READY and tells clients where the existing file is, without
                // touching the notification or the pending set.
                cacheMap.setStatus(key, CacheItem.Status.READY);
                broadcastAlreadyInCache(key, path);
                return true;
            }
        }

        // Offline requests return false before any status or count changes.
        if (!NetworkUtils.isAvailable()) return false;

        // Goes foreground before the downloader starts, raising activeDownloads by one; the
        // DOWNLOADED, CANCELLED or ERROR reply for this URL lowers it again.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("").build());

        // Start download
        cacheMap.setStatus(key, CacheItem.Status.QUEUED);
        (new File(cacheMap.getDirectory())).mkdirs();
        // A fresh timestamp is stored on the item for each queued download.
        String timestamp = cacheMap.newTimestamp(key);
        cacheMap.setTimestamp(key, timestamp);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The current cache-file name travels with the request and comes back in the replies,
        // letting FileDownloaderReceiver tell downloads for this map from downloads for another
        // cache file.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE, overwrite);

        // Reject html responses
        ArrayList<String> unacceptable = new ArrayList<>();
        // Responses of type text/html are listed as unacceptable for the downloader.
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
            unacceptable);

        // The URL is marked pending right after the downloader is started; the DOWNLOADING reply
        // adds it again, which does nothing in a set.
        startService(intent);
        addPending(key);
        return true;
    }

    /** Cancel a download */
    public final void cancelDownload(String key) {
        // Only items in QUEUED or DOWNLOADING state are sent a cancel request; the outcome arrives
        // later as a CANCELLED or ERROR broadcast handled by FileDownloaderReceiver.
        if (cacheMap == null || key == null || key.length() <= 0)
            return;
        CacheItem.Status status = cacheMap.getStatus(key);
        if (status == CacheItem.Status.QUEUED
            || status == CacheItem.Status.DOWNLOADING) {
            // Ask the downloader to cancel
            Intent intent = new Intent(
                "com.norverex.dangdutorgen.FileDownloader.action.CANCEL",
                null, getApplicationContext(),
                FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
            startService(intent);
        }
    }

    /**
     * Delete cached file
     *
     * @param key file to delete
     * @return true when file is already removed/will be removed,
     *        false otherwise (e.g. file is not in cache)
     */
    public final boolean deleteCachedFile(final String key) {
        // This returns false when key is not cached.
        if (cacheMap == null || key == null || key.length() <= 0
            || !cacheMap.isCached(key)) return false;
        // An item marked cached but with no path returns true and is left as it is.
        final String localPath = cacheMap.getFilePath(key);
        if (localPath == null || localPath.length() <= 0) return true;
        // Runs when the FileDeleteTask finishes, after this method has already returned true.
        FileDeleteTask.FileDeleteCallback deleteCallback =
        new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onDeleted(boolean ok) {
                if (ok) {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, localPath); // Broadcast over to clients
                } else {
                    broadcastErrorMessage(key, getString(
                        R.string.unable_to_delete_file, localPath));
                }
            }
        };

        // When the file is already gone, the item is reset to not cached and READY at once and no
        // DELETED broadcast is sent.
        if (!(new File(localPath)).exists()) {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
            return true; // exit now
        }

        // The file is removed by a background task; cached state and status change only once the
        // callback reports success.
        FileDeleteTask task = new FileDeleteTask(deleteCallback);
        task.execute(localPath);
        return true;
    }

    /**
     * This and the accessors below return empty values instead of failing when cacheMap is null,
     * as it is after onDestroy.
     */
    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * Starts a merge-and-delete load of another cache file; keys flagged by markNotFound and the
     * current file are skipped. The result is handled in the LOADED branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDeleteFile(String key) {
        if (key.length() <= 0) return;
        boolean notFound = false;
        if (key.length() > 0) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService",
                MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + key, false);
            }
        }
        if (!notFound && !key.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, key);
            intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(intent);
        }
    }

    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) :
            CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public final String getItemDetail(String key) {
        return cacheMap != null ? cacheMap.getDetail(key) : "";
    }


    /**
     * Sends a status change broadcast to inform clients.
     *
     * @param key   the item
     * @param status the new status
     */
    private void broadcastStatus(String key, CacheItem.Status status) {
        // The status is sent by its enum name, so receivers compare strings, not enum values.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after the saver confirms a save of the given cache file.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports it has begun fetching uri into path.
     */
    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cache file is loaded or merged into the map in use.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of the named cache file is cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty file and no message, used for save and load failures.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass formatted text as the message.
     */
    final void broadcastErrorMessage(String key, String message) {
        // The message is sent as given; no string formatting happens here.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by queueDownload when an existing local copy makes a download unnecessary.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an item deleted broadcast to inform clients.
     *
     * @param key   the item removed
     * @param path the path to the cached file that was removed
     */
    final void broadcastDeleted(String key, String path) {
        // Sent by both the map's delete callback and deleteCachedFile's callback after a
        // successful removal.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends a download result broadcast to inform clients.
     *
     * @param key   the item downloaded
     * @param path the path to the cached file that was downloaded
     */
    final void broadcastDownloaded(String key, String path) {
        // Sent both for downloads into the current map and for updates recorded by the updater for
        // another cache file.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast is sent or receiver registered below.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager)getSystemService(
            NOTIFICATION_SERVICE));

        // Notification channels exist only from Android O on; the builder's "audio_cache" channel
        // id must match the id created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, no badge, lights or vibration, so
            // download progress updates stay quiet.
            notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(
                notificationChannel);
        }

        // Keeps a map adopted before onCreate, replacing it only when it is missing or the shared
        // empty placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(
                getCacheCapacity(), deleteListener);
        }

        // Without this listener, status changes on the initial map would not update lastChangeTime
        // or reach clients.
        cacheMap.statusListener = statusBroadcaster;

        // File downloader broadcast receiver
        if (downloaderReceiver == null) {
            // Covers all five downloader replies; the category must match the one the downloader
            // adds to its broadcasts.
            IntentFilter filter =  new IntentFilter(
                "com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norverex.dangdutorgen.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norverex.dangdutorgen.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norverex.dangdutorgen.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Audio cache saver broadcast receiver
        if (saverReceiver == null) {
            // Listens for the saver's SAVED, CANCELLED and ERROR replies; savingFileName is reset
            // so no save looks in flight when the service starts.
            IntentFilter filter =  new IntentFilter(
                "com.norverex.dangdutorgen.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norverex.dangdutorgen.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norverex.dangdutorgen.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        // Audio cache loader broadcast receiver
        if (loaderReceiver == null) {
            // Listens for the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies, and
            // resets loadingFileName for the same reason.
            IntentFilter filter =  new IntentFilter(
                "com.norverex.dangdutorgen.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Audio cache updater broadcast receiver
        if (updaterReceiver == null) {
            // Listens for the updater's replies about downloads recorded into other cache files.
            IntentFilter filter =  new IntentFilter(
                "com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.SAVED"
            );
            filter.addAction("com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An action is required on every start intent; a null intent or action is not handled
        // here.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {

        } else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty file name falls back to the current file; with neither set,
            // saveFile gets an empty or null key and startSaving ignores it.
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            // With EXTRA_ONLY_IF_CHANGED true the save runs only when hasPendingChanges is true;
            // without it the file is saved regardless.
            final boolean changed = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!changed || hasPendingChanges()) {
                saveFile(key);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback to the current file as for saving; loadFile ignores empty or null keys
            // and a name already loading.
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if (key == null || key.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    key = currentFileName;
                }
            }
            loadFile(key);
        } else if (action.equals(ACTION_SET_ITEM)) {

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Reads the same extras a client would pass to queueDownload; a missing PendingIntent
            // is null, which disables autoplay there.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            queueDownload(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals(ACTION_DELETE)) {
            // The result of the delete request is ignored; clients learn the outcome from the
            // DELETED or error broadcast.
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(key);
        }
        // The service is not recreated by the system if it is killed after this start.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so replies to that save reach no
        // receiver in this service and lastSaveTime is not updated from them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only if something changed since the last confirmed save, using the current file
        // name and map.
        saveCurrentCache();
        if (cacheMap != null) {
            // Detaching the listeners and clearing cacheMap makes later calls on this instance
            // fall back to the null checks in the accessors.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Receives the saver's replies; each branch ignores replies whose file name is not the save in
     * flight, then clears savingFileName and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norverex.dangdutorgen.AudioCacheSaver.broadcast.SAVED".equals(action)) { // saved file
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || !key.equals(savingFileName)) return;
                // Only a confirmed save moves lastSaveTime, to the time that save started, so
                // changes made while it was in flight stay pending.
                lastSaveTime = savingStartTime;
                broadcastSaved(key); // Broadcast over to clients
                savingFileName = "";
                // Runs the deferred load only after the save has finished, so a load and a save
                // are not in progress together from this path.
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.norverex.dangdutorgen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { // cancelled
                // A cancelled save leaves lastSaveTime as it was, so hasPendingChanges stays true
                // and the next save still runs.
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || !key.equals(savingFileName)) return;
                broadcastCancelled(key); // Broadcast over to clients
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }
            } else if ("com.norverex.dangdutorgen.AudioCacheSaver.broadcast.ERROR".equals(action)) { // error
                // A failed save also leaves lastSaveTime alone; clients get the generic error with
                // no file or message.
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || !key.equals(savingFileName)) return;
                broadcastError(); // Broadcast over to clients
                savingFileName = "";
                if (pendingFileName != null && pendingFileName.length() > 0) {
                    loadFile(pendingFileName);
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Receives the loader's replies, for normal loads of the current file and for merge-and-delete
     * loads started by mergeAndDeleteFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.LOADED".equals(action)) { // loaded file
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || key.length() <= 0) return;
                // A merge is done only for a key other than the current file whose map is
                // registered; the loaded map then absorbs the map in use and becomes the current
                // map under currentFileName.
                final boolean mergeAndDelete =
                    intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    boolean merged = false;
                    if (key.length() > 0) {
                        // merge cache map with the current cache map
                        if (!key.equals(currentFileName)) {
                            AudioCacheMap map = getCacheMap(key);
                            if (map != null) {
                                map.deleteCallback = deleteListener;
                                map.statusListener = statusBroadcaster;
                                // Merge direction: items from the map in use are merged into the
                                // loaded map, and the loaded map replaces it.
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                putCacheMap(currentFileName, cacheMap);
                                // The merged cache file under the app's files directory is deleted
                                // in the background, ignoring the outcome, then flagged not found
                                // so mergeAndDeleteFile skips it afterwards.
                                File file = getFileStreamPath(key);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask.FileDeleteCallback deleteCallback =
                                    new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean ok) {
                                            // result is ignored
                                        }
                                    };
                                    FileDeleteTask deleteTask =
                                        new FileDeleteTask(deleteCallback);
                                    deleteTask.execute(path);
                                }
                                markNotFound(AudioCacheService.this, key);

                                // Drops the merged map's own registry entry, since its contents
                                // now live under currentFileName.
                                if (key.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                merged = true;
                            }
                        }
                    }
                    if (merged) {
                        // Stamping the change time makes the merged result count as unsaved, so
                        // the next saveCurrentCache writes it under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                    }
                } else if (key.equals(currentFileName)) {
                    // firstLoad true merges the map in use into the registered map for key when
                    // they differ, so items added while loading are kept.
                    switchCache(key, true);
                    if (key.equals(pendingFileName)) pendingFileName = "";
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(key); // Broadcast over to clients
                    loadingFileName = "";
                }
            } else if ("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { // cancelled
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key == null || !key.equals(loadingFileName)) return;
                broadcastCancelled(key); // Broadcast over to clients
                loadingFileName = "";
            } else if ("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) { // file not found
                String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key == null || !key.equals(loadingFileName)) return;
                    broadcastError(); // Broadcast over to clients
                    loadingFileName = "";
                }
            } else if ("com.norverex.dangdutorgen.AudioCacheLoader.broadcast.ERROR".equals(action)) { // error
                // Errors during merge loads are dropped without a broadcast; plain load errors for
                // the loading name clear it and report a generic error.
                String key = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (key == null || !key.equals(loadingFileName)) return;
                    broadcastError(); // Broadcast over to clients
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. "current" is true when the reply names this map's cache
     * file; replies for other files are still applied here if this map happens to hold the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean current = audioCacheFilename != null &&
                                audioCacheFilename.equals(currentFileName);

            if ("com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // downloading
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                // Replies for another cache file whose URL this map does not hold are ignored
                // here.
                if (!current && !cacheMap.hasItem(fromUri)) return;

                // Change status
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The URL is added to the pending set here too, so downloads started elsewhere
                // still count as pending.
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // Add to pending list
                addPending(fromUri);

                // Broadcast over to clients
                broadcastDownloading(fromUri, toPath);
            }

            if ("com.norverex.dangdutorgen.FileDownloader.broadcast.DOWNLOADED".equals(action)) { // downloaded
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                // A download for another cache file whose URL is also in this map updates both
                // this map and, below, the updater.
                if (current || cacheMap.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Cached is set before the status change, so listeners told DOWNLOADED already
                    // see the item as cached.
                    cacheMap.setCached(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    // Auto-Play
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayPendingIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to do
                            }
                        }
                    }

                    // Computed before removePending clears the entry; a download for the current
                    // file lowers the count even if it was never in the pending set.
                    boolean pending = current || isPending(fromUri);

                    removePending(fromUri);

                    // Broadcast over to clients
                    broadcastDownloaded(fromUri, toPath);

                    // Stop notification
                    if (pending) {
                        --activeDownloads; // count active downloads
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // Item belongs to another cache file: let the updater record it
                if (!current) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (audioCacheFilename == null || audioCacheFilename.isEmpty()
                        || fromUri == null || fromUri.isEmpty() ||
                        toPath == null || toPath.isEmpty()) {
                        return;
                    }
                    Intent updateIntent = new Intent(
                        "com.norverex.dangdutorgen.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null, getApplicationContext(),
                        AudioCacheUpdater.class);
                    if (intent != null) updateIntent.putExtras(intent.getExtras());
                    updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFilename);
                    updateIntent.putExtra(EXTRA_KEY, fromUri);
                    updateIntent.putExtra(EXTRA_PATH, toPath);
                    ContextCompat.startForegroundService(
                        AudioCacheService.this, updateIntent);
                }
            }

            // Progress updates only change the notification; item status is not touched.
            if ("com.norverex.dangdutorgen.FileDownloader.broadcast.PROGRESS".equals(action)) { // progress
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!current && !cacheMap.hasItem(fromUri)) return;

                // Update notification text
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The notification shows only the last path segment, for example "/dir/song.mp3"
                // gives "song.mp3"; a backslash is tried only when no slash is found.
                String shortFileName = "";
                if (toPath != null) {
                    shortFileName = toPath;
                    int i = toPath.lastIndexOf('/');
                    if (i < 0) i = toPath.lastIndexOf('\\');
                    if (i >= 0) shortFileName = toPath.substring(i + 1);
                }

                // Update notification
                Notification notification = getNotificationBuilder()
                    .setContentText(shortFileName)
                    .setProgress((int)total, (int)progress,
                    false).build();
                // Posting under the foreground notification's id replaces that notification in
                // place.
                notificationManager.notify(
                    R.id.audio_download_notification, notification);
            }

            // Marks the item CANCELLED and releases its share of the foreground count; no
            // broadcast to clients is sent besides the status change.
            if ("com.norverex.dangdutorgen.FileDownloader.broadcast.CANCELLED".equals(action)) { // cancelled
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!current && !cacheMap.hasItem(fromUri)) return;

                // Change status
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

                boolean pending = current || isPending(fromUri);

                removePending(fromUri);

                // Stop notification
                if (pending) {
                    --activeDownloads; // count active downloads
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }

            if ("com.norverex.dangdutorgen.FileDownloader.broadcast.ERROR".equals(action)) { // error
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;

                if (!current && !cacheMap.hasItem(fromUri)) return;

                // The downloader's message is passed on when present; otherwise clients get the
                // generic error with no file.
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                // Broadcast error message
                String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null && message.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                    errorIntent.putExtra(EXTRA_FILE, fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // Same release rule as for DOWNLOADED: the count drops for current-file downloads
                // or pending URLs.
                boolean pending = current || isPending(fromUri);

                removePending(fromUri);

                // Stop notification
                if (pending) {
                    --activeDownloads; // count active downloads
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded into another cache file; only URLs
     * still pending change the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.SAVED".equals(action)) { // saved file
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { // invalid
                    return;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                // Autoplay here is read from the updater's reply, which was built from the
                // original download reply's extras.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayPendingIntent =
                        intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // nothing to do
                        }
                    }
                }
                // A pending URL is removed and its share of the foreground count released; a URL
                // that is not pending is only reported as downloaded.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }
                    // Broadcast over to clients
                    broadcastDownloaded(key, path);
                    // Stop notification
                    --activeDownloads; // count active downloads
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                } else {
                    // Broadcast over to clients
                    broadcastDownloaded(key, path);
                }
            } else if ("com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) { // cancelled
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { // invalid
                    return;
                }
                // Cancelled or failed updates for URLs that are not pending change nothing and are
                // not broadcast.
                if (!isPending(key)) return;
                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }
                // Stop notification
                --activeDownloads; // count active downloads
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            } else if ("com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.ERROR".equals(action)) { // error
                // Mirrors the CANCELLED branch: only pending URLs are removed, and the foreground
                // state ends when the count reaches zero.
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { // invalid
                    return;
                }
                if (!isPending(key)) return;
                if (pendingUrls != null) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty()) pendingUrls = null;
                }
                // Stop notification
                --activeDownloads; // count active downloads
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
    }
}
