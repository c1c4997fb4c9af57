/*
 * Loads a saved cache map from app-private storage on the IntentService worker thread and reports
 * the outcome by local broadcast. onHandleIntent starts from FILE_NOT_FOUND and moves to LOADED
 * only after both load and registerCache succeed, or to ERROR when reading throws. The reply
 * always echoes the filename and the merge flag, so the receiver can match it to its request and
 * decide what to do with the registered map.
 */
package com.galrenor.masterysummary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's file named FILENAME into a new map and registers it under that name. Answers
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as given.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String action = "com.galrenor.masterysummary.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

        if (file.exists()) {
            // With a null callback, files of cached items evicted while loading are still deleted,
            // but no one is told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            try {
                map.load(file);
                // Registration follows a complete load, so a file that fails partway is never
                // registered.
                AudioCacheService.registerCache(filename, map);
                action = "com.galrenor.masterysummary.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException e) {
                action = "com.galrenor.masterysummary.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent sendIntent = new Intent(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.galrenor.masterysummary.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
