/*
 * The operations a bound client uses on the audio cache, all by key: starting or queueing a
 * download, reading an item, its path or filename, and setting its cached flag, list index and
 * status.
 */
package com.galrenor.masterysummary;

import android.app.PendingIntent;

/**
 * What bound clients call on the audio cache, through ServiceBinder.getService().
 */
public interface AudioCacheController {
    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean queueDownload(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemFilename(String key);

    void setItemFlag(String key, boolean flag);

    void setItemIndex(String key, int index);

    void setItemStatus(String key, CacheItem.CacheItemStatus status);

    void setItemStatusAt(String key, int index, CacheItem.CacheItemStatus status);
}
