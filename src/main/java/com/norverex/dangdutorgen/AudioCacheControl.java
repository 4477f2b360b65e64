/*
 * Declares what a bound client may do with per-key cache items: set status, progress and cached
 * flag, start, queue or cancel downloads, and read paths and details. The player screen calls
 * setCurrentFile on connect, then isCached and getFilePath to pick a source.
 */
package com.norverex.dangdutorgen;

import android.app.PendingIntent;

/**
 * What a bound client of AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheControl {

    /**
     * AudioCacheMap.setStatus calls this on the caller's thread, outside the map's lock, and only
     * for a new key or a changed status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgress(String key, int progress);

    void setItemProgressStatus(String key, int progress, CacheItem.Status status);

    void setItemCached(String key, boolean cached);

    void setCurrentFile(String key);

    boolean startDownload(String key);

    boolean queueDownload(String key, boolean overwrite, boolean autoplay,
                          PendingIntent autoplayPendingIntent);

    void cancelDownload(String key);

    boolean deleteCachedFile(String key);

    String getFilePath(String key);

    void mergeAndDeleteFile(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getCacheDirectory();

    String getItemDetail(String key);
}
