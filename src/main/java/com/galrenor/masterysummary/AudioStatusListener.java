/*
 * Called by AudioCacheMap.setItemStatus after an item's new status is stored.
 */
package com.galrenor.masterysummary;

public interface AudioStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
