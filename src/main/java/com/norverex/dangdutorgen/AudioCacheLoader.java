/*
 * Runs on the IntentService worker thread, one request at a time. It loads the index named by the
 * FILENAME extra with the service's capacity and registers the result through putCacheMap. It then
 * broadcasts locally which of LOADED, FILE_NOT_FOUND or ERROR happened, with the same file name
 * and the merge flag.
 */
package com.norverex.dangdutorgen;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file and registers its map with AudioCacheService before it broadcasts
 * LOADED. The merge flag of the request is echoed on every result.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_LOADED = "com.norverex.dangdutorgen.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.norverex.dangdutorgen.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.norverex.dangdutorgen.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.norverex.dangdutorgen.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.norverex.dangdutorgen.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without a broadcast.
        if (intent == null) return;
        String key = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_LOADED;
        try {
            // putCacheMap runs only when load returns; either exception skips it, so a failed load
            // leaves any registered map in place.
            AudioCacheService.putCacheMap(key, AudioCacheMap.load(this, key,
                AudioCacheService.getCacheCapacity()));
        } catch (FileNotFoundException e) {
            // A missing index gets its own action and no stack trace.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcastIntent = new Intent(action);
        // An intent carrying CATEGORY_DEFAULT matches only receiver filters that list that
        // category.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, key);
        // The merge flag falls back to false when the request lacks it.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
