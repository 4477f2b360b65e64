/*
 * Runs in the foreground on the IntentService worker thread. It takes the map AudioCacheService
 * has registered under the FILENAME extra, writes it with save, and broadcasts SAVED or ERROR
 * locally with that name.
 */
package com.norverex.dangdutorgen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under a name to the private file of that name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_SAVED = "com.norverex.dangdutorgen.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.norverex.dangdutorgen.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.norverex.dangdutorgen.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it goes foreground while it works.
        startForeground(R.id.audio_cache_saver_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends the request without a broadcast.
        if (intent == null) return;
        String key = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(key);
        String action = BROADCAST_ERROR;
        // With no registered map nothing is written and the result stays ERROR.
        if (map != null) {
            try {
                map.save(this, key);
                // SAVED is chosen only after save returns, so a write that throws leaves ERROR.
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filters to match this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
