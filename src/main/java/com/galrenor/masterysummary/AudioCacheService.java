/*
 * Runs the audio cache as an Android service. It holds one current AudioCacheMap, answers item
 * queries against it, and hands loading, saving, downloading and updates of other cache files to
 * separate services whose results come back as local broadcasts to four inner receivers.
 * download() takes a count and raises a foreground notification; the receivers give the count
 * back, and when it reaches zero the current map is saved if it changed since the last confirmed
 * save and the notification is removed. Maps pass between this service and the loader and saver
 * through a static registry keyed by cache filename, and switchCache picks the current map from
 * it. onCreate must run first, since it sets broadcastManager and registers the receivers that
 * every result depends on.
 */
package com.galrenor.masterysummary;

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
 * The AudioCacheController methods near the end all forward to whichever map cache points at when
 * they are called, and return empty or false defaults once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * The same id names the channel created in onCreate on Android O and later, and the channel
     * given to the notification builder, so the two must stay equal or the notification is posted
     * to a channel that was never created.
     */
    static final String AUDIO_CACHE_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Static, so entries outlive any one service instance. It is null until the first
     * registerCache call with a non-empty name, and getCache returns null for every name until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Each flag key is this prefix followed by the cache filename, so a file named "a.cache" is
     * stored under "notfound_a.cache" in the private preferences file named by PREFS_NAME.
     */
    private static final String PREFS_NOT_FOUND_PREFIX = "notfound_";
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;
    /**
     * Stays empty until switchCache runs. download() stamps it on every download intent, and
     * FileDownloaderReceiver compares the stamp with it to decide whether an event belongs to the
     * map that is current now.
     */
    String currentFilename = "";

    /**
     * The capacity argument given to every AudioCacheMap this service creates, whether at field
     * initialisation, in onCreate or in switchCache.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private void startForegroundNotification(Notification notification) {
        // One increment for each download() call that gets past the pending check. The receivers
        // decrement it, or download() itself when it starts no download, and the foreground
        // notification stays up until it drops back to zero.
        activeDownloads ++;
        // The foreground notification uses the same id as the progress updates posted in
        // FileDownloaderReceiver, so each progress update replaces it in place rather than adding
        // a second notification.
        startForeground (R.id.audio_download_notification, notification);
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys for which this service started a FileDownloader and has not yet seen a final result.
     * Every path that removes a key sets the field back to null once the set is empty, so null and
     * empty mean the same thing and isPending treats both as "not pending".
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name, and a
     * non-null one replaces any map already registered under it.
     */
    public static void registerCache (String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<> ();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache (String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
            return cacheRegistry.get (filename);
        } else {
            return null;
        }
    }

    /**
     * Outside listener that internalStatusListener forwards every status change to after
     * broadcasting it; no call is made while it is null.
     */
    private AudioStatusListener statusListener;
    /**
     * Together with lastSaveTime this drives hasUnsavedChanges: the first is stamped on each
     * status change, loaded result or merge, the second only when a save is confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a saver is started and copied into lastSaveTime only if that saver reports SAVED,
     * so a save that never confirms leaves the cache marked as changed.
     */
    private long saveStartTime;
    /**
     * Name of the file a loader is running for, or empty. loadCache refuses to start a second
     * loader for the same name while it is set, and the loader receiver clears it when the run
     * ends.
     */
    private String loadingFilename;
    /**
     * Name of the file a saver is running for, or empty. Saver results carrying any other filename
     * are ignored, so starting a save for a new name makes the earlier save's result be dropped.
     */
    private String savingFilename;
    /**
     * When non-empty, the saver receiver calls loadCache for this name after any save outcome and
     * then clears it.
     */
    private String pendingLoadFilename = "";

    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts. It is attached again to
     * each map that becomes current in switchCache or the merge path, so deletions in any current
     * map reach this service.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created before onCreate runs and without a status listener; onCreate attaches
     * internalStatusListener to it.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Every status change in the current map passes through here. Stamping lastChangeTime is what
     * makes hasUnsavedChanges true, so a status change that bypassed this listener would never be
     * saved automatically.
     */
    private AudioStatusListener internalStatusListener = new AudioStatusListener() {

        @Override
        public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, the same form the SET_ITEM action turns back
            // into a status with valueOf in onStartCommand.
            intent.putExtra("com.galrenor.masterysummary.extra.STATUS", status.name());
            intent.putExtra("com.galrenor.masterysummary.extra.FILE", key);
            // Depends on onCreate having set broadcastManager before the map reports its first
            // status change.
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged (key, status);
            }
        }
    };

    /**
     * Static, so a caller needs only a Context. The result is false for an empty filename and for
     * any file never marked, because false is the default of the lookup.
     */
    static boolean wasNotFound (Context context, String filename) {
        boolean result = false;
        
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null) {
                result = preferences.getBoolean(PREFS_NOT_FOUND_PREFIX + filename, false);
            }
        }
        
        return result;
    }

    /**
     * Only ever writes true, so once a file is marked it stays marked in the shown code. apply()
     * hands the write off without waiting for it to reach disk.
     */
    private static void markNotFound (Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOT_FOUND_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }


    /**
     * Does nothing for an empty name, a null map, or a file already being saved. The intent
     * carries only the filename; the map is placed in the registry under that name first.
     * saveStartTime is taken before the saver starts, so any status change after this moment
     * counts as unsaved even once the save is confirmed.
     */
    private void startSaver (String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null)) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache (filename, cache);
                intent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service so it can run while the app is in the background
                // on Android O and later.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves under currentFilename, and startSaver ignores an empty name, so nothing is written
     * before the first switchCache call even when there are changes.
     */
    private void saveCurrentCache () {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver (currentFilename, cache);
        }
    }

    private boolean hasUnsavedChanges () {
        // Any item status change stamps lastChangeTime through internalStatusListener. Example: a
        // change at 1000 ms followed by a confirmed save started at 1200 ms means no unsaved
        // changes until the next status change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Each of the three outcomes clears savingFilename and then starts any deferred load, so a
     * waiting load runs whether the save succeeded, was cancelled or failed. An outcome for a file
     * other than savingFilename changes nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrenor.masterysummary.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The save's start time is recorded only when the saver confirms, so changes
                    // made while it ran stay unsaved. A cancelled or failed save therefore leaves
                    // hasUnsavedChanges true, and a later save attempt will retry.
                    lastSaveTime = saveStartTime;

                    // The saver's result is sent again under this service's own action name, so
                    // listeners need to follow only AudioCache broadcasts and not the saver's.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(sendIntent);

                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.galrenor.masterysummary.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // The cancel is reported without touching lastSaveTime, so the cache still
                    // counts as changed.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.galrenor.masterysummary.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // broadcastError sends no message text and an empty FILE extra, so listeners
                    // learn only that an operation failed.
                    broadcastError();
                    savingFilename = "";
                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Ignores a null or empty name and a name already being loaded. It uses a plain startService,
     * unlike the saver, which is started as a foreground service.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // A deferred load for this name is dropped here because the load it was waiting
                // for has now been started.
                if (filename.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Each broadcast helper builds a new intent with CATEGORY_DEFAULT, the category every receiver
     * filter in onCreate also requires, and sends it only within this app through the local
     * broadcast manager.
     */
    final void broadcastLoaded(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.LOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.CANCELLED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extra names as the download broadcasts, so one listener
     * can read the key and path from any of them.
     */
    final void broadcastDeleted(String key, String path) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.DELETED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FROM_URI", key);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Sent by download() when the item is already cached and its file exists, in place of starting
     * a download.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.ALREADY_IN_CACHE");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FROM_URI", key);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Shares its action with broadcastError; listeners tell the two apart by a non-empty FILE and
     * an ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.ERROR_MESSAGE", errorMessage);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FILE", key);
        broadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastError() {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FILE", "");
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * Accepts an event when it is stamped with the current cache filename or when the current map
     * already holds the key. Only events for the current file, or for keys still in
     * pendingDownloads, give back the count that download() took.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFilename was "a" and the service then
            // switched to "b"; its events carry "a", so they are handled here only if map "b" also
            // holds the key, and the finished result is also forwarded to AudioCacheUpdater.
            boolean isCurrentCache = ((filename != null) && (filename.equals(currentFilename)));

            if ("com.galrenor.masterysummary.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || (cache.hasItem(from))) {
                        String to = intent.getStringExtra("com.galrenor.masterysummary.extra.TO_PATH");
                        cache.setItemStatus(from, CacheItem.CacheItemStatus.DOWNLOADING);
                        // Marks the key as pending without taking a count. Since pendingDownloads
                        // is a set, a key that download() already added stays a single entry.
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            } else if ("com.galrenor.masterysummary.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || (cache.hasItem(from))) {
                        String to = intent.getStringExtra("com.galrenor.masterysummary.extra.TO_PATH");
                        // The flag is set before the status so that any listener reacting to
                        // DOWNLOADED already sees the flag set.
                        cache.setItemFlag(from, true);
                        cache.setItemStatus(from, CacheItem.CacheItemStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.galrenor.masterysummary.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.galrenor.masterysummary.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be read before the key is removed from the set below, since
                        // isPending would always be false afterwards.
                        boolean wasCounted = ((isCurrentCache) || (isPending(from)));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);

                        if (wasCounted) {
                            activeDownloads --;
                            // Clamping to zero keeps an extra or late result from driving the
                            // count negative; at zero the current map is saved if it changed and
                            // stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground (true);
                            }
                        }
                    }

                    // Runs even when the current map also holds the key, so a result stamped with
                    // another cache file is both applied here and written to that file.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        String path = intent.getStringExtra("com.galrenor.masterysummary.extra.TO_PATH");
                        // All three values are needed by the updater; if any is empty nothing is
                        // forwarded and the other cache file is not updated.
                        if ((filename != null) && (!filename.isEmpty()) && (from != null) &&
                                (!from.isEmpty()) && (path != null) && (!path.isEmpty())) {
                            Intent editIntent = new Intent("com.galrenor.masterysummary.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras passes on its autoplay flag and
                                // PendingIntent along with the other values it sent.
                                editIntent.putExtras(intent.getExtras());
                            }
                            editIntent.putExtra("com.galrenor.masterysummary.extra.AUDIO_CACHE_FILENAME", filename);
                            editIntent.putExtra("com.galrenor.masterysummary.extra.KEY", from);
                            editIntent.putExtra("com.galrenor.masterysummary.extra.PATH", path);
                            // Started as a foreground service, from this service's context rather
                            // than the receiver's.
                            ContextCompat.startForegroundService(AudioCacheService.this, editIntent);
                        }
                    }
                }
            } else if ("com.galrenor.masterysummary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)){
                    if (isCurrentCache || (cache.hasItem(from))) {
                        // A missing byte count reads as 0.
                        long progressBytes = intent.getLongExtra("com.galrenor.masterysummary.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.galrenor.masterysummary.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.galrenor.masterysummary.extra.TO_PATH");
                        // Only the last path segment is shown. Example: "/files/audio/a1.mp3"
                        // gives "a1.mp3"; a path with only backslashes, such as "C:\d\b.mp3",
                        // gives "b.mp3"; a path with no separator is shown whole, and a null path
                        // shows an empty text.
                        String shownName = "";
                        if (path != null) {
                            shownName = path;
                            int divider = shownName.lastIndexOf('/');
                            if (divider < 0) {
                                divider = shownName.lastIndexOf('\\');
                            }
                            if (divider >= 0) {
                                shownName = shownName.substring(divider + 1);
                            }
                        }
                        // The builder is shared, so this content text and progress stay on it
                        // until download() resets the text for the next foreground notification.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shownName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the foreground notification's id updates that notification
                        // instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.galrenor.masterysummary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || (cache.hasItem(from))) {
                        // Every matching event records the cancel, but only downloads started for
                        // the current file or still pending give back a count.
                        cache.setItemStatus(from, CacheItem.CacheItemStatus.CANCELLED);
                        if (isCurrentCache || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.galrenor.masterysummary.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (isCurrentCache || (cache.hasItem(from))) {
                        cache.setItemStatus(from, CacheItem.CacheItemStatus.ERROR);
                        // A non-empty message from the downloader is passed on with its key;
                        // otherwise a plain error with no key is sent.
                        String error = intent.getStringExtra("com.galrenor.masterysummary.extra.ERROR_MESSAGE");
                        if ((error != null) && (error.length() > 0)) {
                            broadcastErrorMessage(from, error);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater jobs forwarded from FileDownloaderReceiver. Each outcome
     * gives back a count only when the key is still pending, which covers downloads whose
     * DOWNLOADED event was not counted because the service had switched cache files meanwhile.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrenor.masterysummary.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.galrenor.masterysummary.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.galrenor.masterysummary.extra.PATH");
                    // The same autoplay handling as a direct download, read from this intent's own
                    // extras.
                    if (intent.getBooleanExtra("com.galrenor.masterysummary.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.galrenor.masterysummary.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast on either branch; only the count handling
                        // depends on whether the key was pending.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.galrenor.masterysummary.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.galrenor.masterysummary.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancel or error for a key that is not pending is ignored entirely, with no
                    // broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.galrenor.masterysummary.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.galrenor.masterysummary.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain loads switch the current map to the loaded file. Loads flagged MERGE_AND_DELETE
     * instead merge the loaded map with the current one and discard the loaded file, leaving
     * currentFilename unchanged.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrenor.masterysummary.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.galrenor.masterysummary.extra.MERGE_AND_DELETE", false)) {
                        // we were preloading the cache, load was successful so merge it in
                        boolean reset = false;
                        if ((filename != null) && (filename.length() > 0)) {
                            if (!filename.equals (currentFilename)) {
                                // The loaded map is read from the registry; when no map is
                                // registered under the name nothing is merged and no broadcast is
                                // sent.
                                AudioCacheMap loadedCache = getCache(filename);
                                if (loadedCache != null) {
                                    // Reattached so that status changes and deletions in the
                                    // merged map reach this service, as for any map that becomes
                                    // current.
                                    loadedCache.deleteCallback = deleteListener;
                                    loadedCache.statusListener = internalStatusListener;
                                    // Skipped when both names point at the same map, since that
                                    // map already holds every item.
                                    if ((loadedCache != cache) && (cache != null)) {
                                        loadedCache.mergeFrom(cache);
                                    }
                                    cache = loadedCache;
                                    registerCache(currentFilename, cache);
                                    File loadedFile = getFileStreamPath(filename);
                                    String loadedPath = loadedFile.getAbsolutePath();
                                    if (loadedFile.exists()) {
                                        // The deletion result is ignored; the file is marked not
                                        // found either way.
                                        new FileDeleter(new FileDeleter.FileDeleteListener() {
                                            @Override
                                            public final void onDeleted(boolean result) {

                                            }
                                        }).execute(loadedPath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);
                                    if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                                        cacheRegistry.remove (filename);
                                    }
                                    reset = true;
                                }
                            }
                        }
                        if (reset) {
                            // Stamped so that the merged map counts as changed and is written
                            // under the current filename by the next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only if its file is still the current one.
                        // Results for a file that is no longer current are dropped, but still end
                        // its load.
                        if (filename.equals(currentFilename)) {
                            // merge is true, so items in the outgoing map are merged into the
                            // loaded one rather than lost.
                            switchCache(filename, true);
                            if (filename.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            // The loaded map counts as changed, so the next saveCurrentCache
                            // writes it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            // Cleared only after the switch, so a later loadCache for the same
                            // name is accepted again.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.galrenor.masterysummary.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                // A cancel for a file other than the one being loaded is ignored.
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.galrenor.masterysummary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // without the merge and delete extra this comes from a load request, so broadcast
                // an error.  With the merge and delete extra we were preloading the cache and it
                // was not found, so just set the not found flag
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                if (intent.getBooleanExtra("com.galrenor.masterysummary.extra.MERGE_AND_DELETE", false)) {
                    // No broadcast is sent; wasNotFound reports the file from now on.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.galrenor.masterysummary.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
                if (intent.getBooleanExtra("com.galrenor.masterysummary.extra.MERGE_AND_DELETE", false)) {
                    // only report error if we are loading the current file
                } else {
                    if ((filename != null) && (filename.equals(loadingFilename))) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Empty while cache is null, which is the case after onDestroy.
     */
    public final String getCacheDirectory () {
        String result = "";

        if (cache != null) {
            result = cache.getDirectory();
        }

        return result;
    }

    /**
     * When the registry has a map for filename, that map is reused, gets this service's callbacks
     * and, if merge is set, takes in the items of the outgoing map. Otherwise a new empty map is
     * registered under the name and a load is started for it. currentFilename is updated last on
     * both paths, so download intents are stamped with the new name only after cache has been
     * replaced.
     */
    final void switchCache (String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);

        if (map == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = internalStatusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            map.deleteCallback = deleteListener;
            map.statusListener = internalStatusListener;
            if (merge && (cache != null) && (map != cache)) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        currentFilename = filename;
    }

    /**
     * Unlike saveCurrentCache this does not check hasUnsavedChanges, and it writes the current map
     * under whatever name it is given.
     */
    final void saveCache (String filename) {
        startSaver(filename, cache);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatus (key, status);
        }
    }

    @Override
    public final void setItemStatusAt(String key, int index, CacheItem.CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatusAt (key, index, status);
        }
    }

    @Override
    public final boolean queueDownload(String key) {
        // Queues with no overwrite, no autoplay and no PendingIntent, and returns download()'s
        // result.
        return download (key, false, false, null);
    }

    /**
     * Safe for a null key and for the dropped set.
     */
    final boolean isPending (String key) {
        return ((pendingDownloads != null) && (key != null)) && (pendingDownloads.contains(key));
    }

    final void broadcastDownloaded(String key, String path) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.DOWNLOADED");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FROM_URI", key);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(sendIntent);
    }

    final void broadcastDownloading(String key, String path) {
        Intent sendIntent = new Intent();
        sendIntent.setAction("com.galrenor.masterysummary.AudioCache.broadcast.DOWNLOADING");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.FROM_URI", key);
        sendIntent.putExtra("com.galrenor.masterysummary.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(sendIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Hands out a new binder wrapping this service on every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Builds in order the broadcast manager, the notification channel, a usable current map and
     * the four receivers. Each receiver is created and registered only when its field is null, so
     * a second call registers nothing new.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance means the notification makes no sound; the channel settings below
            // also keep it off the lock screen and show no badge, lights or vibration.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(AUDIO_CACHE_NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(mChannel);
        }
        // A null map or the shared EMPTY_CACHE is replaced, so internalStatusListener below is
        // attached only to a map owned by this service.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY_CACHE)) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        cache.statusListener = internalStatusListener;
        
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrenor.masterysummary.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.galrenor.masterysummary.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.galrenor.masterysummary.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.galrenor.masterysummary.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.galrenor.masterysummary.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrenor.masterysummary.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.galrenor.masterysummary.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.galrenor.masterysummary.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Reset with the registration, so a save can start right away.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrenor.masterysummary.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.galrenor.masterysummary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.galrenor.masterysummary.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.galrenor.masterysummary.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Reset with the registration, so the first loadCache for any name is accepted.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrenor.masterysummary.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.galrenor.masterysummary.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.galrenor.masterysummary.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results arriving after this point no longer reach this
     * instance. The save started below is therefore never confirmed to it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a save only if there are unsaved changes and a current filename.
        saveCurrentCache();
        if (cache != null) {
            // The map may stay in the static registry after the service is gone; detaching both
            // callbacks stops it from calling into this destroyed instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Dispatches on the action. START does nothing beyond getting the service started, and
        // START_NOT_STICKY keeps the system from restarting it on its own after it is killed.
        String action = intent.getAction();
        if (action.equals("com.galrenor.masterysummary.AudioCache.action.START")) {

        } else if (action.equals("com.galrenor.masterysummary.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
            // With no filename in the intent the current file is used; if that is empty too,
            // startSaver ignores the request.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set the save runs only when hasUnsavedChanges is true; without
            // it the save always starts.
            if ((!intent.getBooleanExtra("com.galrenor.masterysummary.extra.ONLY_IF_CHANGED", false))
                    || (hasUnsavedChanges())) {
                saveCache(filename);
            }
        } else if (action.equals("com.galrenor.masterysummary.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.galrenor.masterysummary.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            loadCache (filename);
        } else if (action.equals("com.galrenor.masterysummary.AudioCache.action.SET_ITEM")) {
            // The status arrives as an enum name, the same form sent in STATUS_CHANGE broadcasts.
            setItemStatus (intent.getStringExtra("com.galrenor.masterysummary.extra.FILE"),
                    CacheItem.CacheItemStatus.valueOf(intent.getStringExtra("com.galrenor.masterysummary.extra.STATUS")));
        } else if (action.equals("com.galrenor.masterysummary.AudioCache.action.DOWNLOAD")) {
            download (intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI"),
                    intent.getBooleanExtra("com.galrenor.masterysummary.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.galrenor.masterysummary.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.galrenor.masterysummary.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.galrenor.masterysummary.AudioCache.action.DELETE")) {
            deleteItem (intent.getStringExtra("com.galrenor.masterysummary.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

    @Override
    public final boolean download (String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        boolean result = false;

        // An existing download for the key is reused without taking a second count or restarting
        // the notification.
        if (isPending(key)) {
            return true;
        }

        // The count and notification are taken before anything is checked; the block at the end
        // gives them back when no download was started.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if ((cache != null) && (key != null) && (key.length() > 0)) {
            boolean servedFromCache = false;
            // A key that is cached but whose file no longer exists falls through to a new
            // download; overwrite skips the cache check entirely.
            if ((!overwrite) && (cache.isCached(key))) {
                String path = cache.getItemPath(key);
                if (new File(path).exists()) {
                    servedFromCache = true;
                    result = true;
                    // Setting READY goes through internalStatusListener, so it also stamps
                    // lastChangeTime.
                    cache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(key, path);
                }
            }
            if ((!servedFromCache) && (NetworkStatus.isConnected())) {
                cache.setItemStatus(key, CacheItem.CacheItemStatus.QUEUED);
                File container = new File(cache.getDirectory());
                // The result of mkdirs is not checked; the directory may already exist.
                container.mkdirs();
                // A new filename is generated and recorded on every download, so TO_PATH below
                // points at that new file rather than any earlier one.
                String itemFilename = cache.generateFilename(key);
                cache.setItemFilename(key, itemFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.galrenor.masterysummary.extra.FROM_URI", key);
                intent.putExtra("com.galrenor.masterysummary.extra.TO_PATH", cache.getItemPath(key));
                intent.putExtra("com.galrenor.masterysummary.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.galrenor.masterysummary.extra.AUTOPLAY", autoplay);
                // The receiver compares this stamp with currentFilename to decide whether the
                // result belongs to the map that is current then.
                intent.putExtra("com.galrenor.masterysummary.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.galrenor.masterysummary.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.galrenor.masterysummary.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.galrenor.masterysummary.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypesList = new ArrayList<> ();
                // A response of type text/html is listed as unacceptable so that a web page is not
                // stored as audio.
                unacceptableMimeTypesList.add("text/html");
                intent.putStringArrayListExtra("com.galrenor.masterysummary.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypesList);
                startService(intent);
                // Added after the downloader is started; the DOWNLOADING broadcast adds the same
                // key again with no effect, since the set ignores duplicates.
                addPendingDownload(key);
                result = true;
            }
        }

        // With no FileDownloader started, no receiver will give back the count taken above.
        if (!isPending(key)) {
            activeDownloads--;
            if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveCurrentCache();
                stopForeground(true);
            }
        }

        return result;
    }

    /**
     * Returns true whenever the key is cached, even if the path is empty, the file is missing, or
     * the deletion later fails; failures arrive only as an ERROR broadcast.
     */
    public final boolean deleteItem (String key) {
        boolean result = false;

        if ((cache != null) && (key != null)) {
            if (key.length() > 0) {
                if (cache.isCached(key)) {
                    final String path = cache.getItemPath(key);
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            // The listener runs after the delete finishes and updates whichever
                            // map cache refers to at that time, if any.
                            new FileDeleter(new FileDeleter.FileDeleteListener() {
                                @Override
                                public final void onDeleted(boolean result) {
                                    if (result) {
                                        if (cache != null) {
                                            cache.setItemFlag(key, false);
                                            cache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                                        }
                                        broadcastDeleted (key, path);
                                    } else {
                                        broadcastErrorMessage (key, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // With no file on disk the flag and status are reset at once and no
                            // DELETED broadcast is sent.
                            cache.setItemFlag(key, false);
                            cache.setItemStatus(key, CacheItem.CacheItemStatus.READY);
                        }
                    }
                    result = true;
                }
            }
        }

        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        CacheItem result;

        if (cache != null) {
            result = cache.getItem(key);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    @Override
    public final boolean hasItem(String key) {
        boolean result = false;

        if (cache != null) {
            result = cache.hasItem(key);
        }

        return result;
    }

    @Override
    public final boolean isCached(String key) {
        boolean result = false;

        if (cache != null) {
            result = cache.isCached(key);
        }

        return result;
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setItemFlag (key, flag);
        }
    }

    @Override
    public final String getItemPath(String key) {
        String result = "";

        if (cache != null)  {
            result = cache.getItemPath(key);
        }

        return result;
    }

    @Override
    public final String getItemFilename(String key) {
        String result = "";

        if (cache != null)  {
            result = cache.getItemFilename(key);
        }

        return result;
    }

    @Override
    public final void setItemIndex(String key, int index) {
        if (cache != null) {
            cache.setItemIndex(key, index);
        }
    }

    /**
     * Built once and shared by the foreground notification and every progress update.
     * setOnlyAlertOnce keeps those updates from alerting again, and setOngoing keeps the user from
     * swiping it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created on first use, since the removal paths set it back to null once it is
     * empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add (key);
    }

}
