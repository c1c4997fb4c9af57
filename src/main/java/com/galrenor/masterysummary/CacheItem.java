/*
 * Mutable record of one cache entry, its public fields set by AudioCacheMap and written by its
 * save.
 */
package com.galrenor.masterysummary;

/**
 * One cached audio item: the name of its file in the cache folder, whether that file holds the
 * whole download, its status and its index in the caller's list.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String filename = "";
    public boolean cached;
    public CacheItemStatus status = CacheItemStatus.READY;
    /**
     * -1 means no index was set.
     */
    public int index = -1;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
