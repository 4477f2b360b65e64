/*
 * Handles only SET_DOWNLOADED requests on the IntentService worker thread. It takes the map
 * registered under the index name, else loads that index, else starts an empty one when no file
 * exists. It then marks the key cached and DOWNLOADED, saves under the index name and broadcasts
 * SAVED or ERROR with the request's extras.
 */
package com.norverex.dangdutorgen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache index other than the open one: marks the key
 * cached in that index (its registered map, else its file) and saves it. The request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go out again on the result.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.norverex.dangdutorgen.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.norverex.dangdutorgen.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norverex.dangdutorgen.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.norverex.dangdutorgen.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes foreground while it works.
        startForeground(R.id.audio_cache_updater_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, ends the request with no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A loaded or new map is not registered with the service; it serves this request and
            // is saved.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName, AudioCacheService.getCacheCapacity());
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the index starts empty with the service's
                    // capacity and holds just this key once saved.
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            // The flag is set before the status, so a listener on a registered map already sees
            // the item cached.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            // An unreadable index or a failed save ends here with ERROR; after a failed load
            // nothing is saved.
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, the key and index name included, onto the result.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
