/*
 * Applies one finished download to a named cache map and writes the map back to disk, in the
 * foreground like AudioCacheSaver. onHandleIntent picks the map, sets the filename, cached flag
 * and DOWNLOADED status in that order, then saves. Any IOException from loading or saving turns
 * the answer into ERROR, and the reply copies the request's extras.
 */
package com.galrenor.masterysummary;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: KEY is
 * marked cached and DOWNLOADED with PATH's file name in the map of AUDIO_CACHE_FILENAME, which is
 * then saved. Answers SAVED, or ERROR, with all the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.galrenor.masterysummary.extra.KEY");
        String path = intent.getStringExtra("com.galrenor.masterysummary.extra.PATH");
        File file = getFileStreamPath(filename);
        String action = "com.galrenor.masterysummary.AudioCacheUpdater.broadcast.SAVED";

        try {
            // The registered map is the latest; else the file's; else the file is new.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A map built here isn't registered, so it lives only for this save.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            // Only the last path segment is stored; getItemPath rebuilds the full path under the
            // cache folder.
            map.setItemFilename(key, new File(path).getName());
            map.setItemFlag(key, true);
            // Tells the map's statusListener, if it has one.
            map.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            map.save(file);
        } catch (IOException e) {
            action = "com.galrenor.masterysummary.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent sendIntent = new Intent(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        sendIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
