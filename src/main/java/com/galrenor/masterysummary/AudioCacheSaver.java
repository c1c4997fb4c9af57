/*
 * Saves a registered cache map to app-private storage as a foreground IntentService, then reports
 * by local broadcast. onCreate puts the service in the foreground before any intent is handled.
 * onHandleIntent looks up the map by filename, leaves CANCELLED when none is registered, and
 * otherwise calls save, which holds the map's lock while writing.
 */
package com.galrenor.masterysummary;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name. Answers SAVED, ERROR
 * when writing fails, or CANCELLED when no map is registered under the name.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The saver and the updater are started with startForegroundService, so both show this while
     * they write. The channel is made by AudioCacheService, which starts them.
     */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AudioCacheUpdater shows its notification under this same id.
        startForeground(R.id.audio_cache_save_notification, savingNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.galrenor.masterysummary.AudioCacheSaver.broadcast.CANCELLED";

        if (map != null) {
            try {
                // Replaces any earlier file of that name; FILENAME in the reply lets the receiver
                // match it to its request.
                map.save(getFileStreamPath(filename));
                action = "com.galrenor.masterysummary.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                action = "com.galrenor.masterysummary.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent sendIntent = new Intent(action);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent);
    }
}
