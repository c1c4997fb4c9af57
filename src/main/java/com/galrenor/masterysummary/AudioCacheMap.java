/*
 * Holds the cache's items in an access-ordered LinkedHashMap capped at maxSize, with setters that
 * create an item on first touch, and writes the map to or reads it from a binary file. Reads and
 * setters synchronize on the map, so mergeFrom, save and load see a stable view; setItemStatus
 * releases the lock before notifying statusListener. Evicting a cached item hands its file to
 * FileDeleter, whose result reaches deleteCallback on the main thread.
 */
package com.galrenor.masterysummary;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by key (the audio URI), least recently used first. Past maxSize the least
 * recently used item is dropped and its file deleted.
 */
public class AudioCacheMap {
    /**
     * Told, once an evicted item's file delete finishes, the key, the full path and whether
     * File.delete succeeded.
     */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With maxSize 0 every insert is evicted at once, so this map never holds an item.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    AudioStatusListener statusListener;
    DeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * The true flag selects access order: get and put move a key to the end, so the first entry is
     * the least recently used, and even isCached and getItem count as use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after every insert; with maxSize 2, a third new key makes size 3 and drops
            // the eldest, one entry per insert.
            boolean result = (size() > maxSize);
            // Only cached items get their file deleted; an uncached one is just dropped.
            if ((result) && (eldest.getValue().cached)) {
                deleteFile(eldest.getKey(), getDirectory() + "/" + eldest.getValue().filename);
            }
            return result;
        }
    };

    AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    private void deleteFile(final String key, final String path) {
        // deleteCallback is read when the result arrives, so whichever callback is set then is the
        // one told.
        new FileDeleter(new FileDeleter.FileDeleteListener() {
            @Override
            public final void onDeleted(boolean result) {
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * The item for key, created when absent.
     */
    private CacheItem item(String key) {
        CacheItem result = items.get(key);

        if (result == null) {
            result = CacheItem.empty();
            items.put(key, result);
        }

        return result;
    }

    /**
     * The given map's items replace this map's items under the same keys.
     */
    final synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll stores other's CacheItem objects themselves, and each insert may evict this
            // map's eldest entries.
            items.putAll(other.items);
        }
    }

    final synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    final synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return ((item != null) && (item.cached));
    }

    final synchronized CacheItem getItem(String key) {
        CacheItem result = items.get(key);

        // A missing key gives a fresh empty item that isn't stored, so reading never adds entries.
        if (result == null) {
            result = CacheItem.empty();
        }

        return result;
    }

    final synchronized String getItemPath(String key) {
        String result = "";

        String filename = getItemFilename(key);
        // An absent key or empty filename gives "" rather than a bare folder path.
        if (filename.length() > 0) {
            result = getDirectory() + "/" + filename;
        }

        return result;
    }

    final synchronized String getItemFilename(String key) {
        return getItem(key).filename;
    }

    final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    final void setItemStatusAt(String key, int index, CacheItem.CacheItemStatus status) {
        // The index is set before the status, so a listener told of the status sees the new index.
        setItemIndex(key, index);
        setItemStatus(key, status);
    }

    final synchronized void setItemFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    final synchronized void setItemIndex(String key, int index) {
        item(key).index = index;
    }

    final synchronized void setItemFilename(String key, String filename) {
        item(key).filename = filename;
    }

    /**
     * A new name on every call, so a download never lands on an earlier file. The key's extension
     * is kept: "http://host/a/song.mp3?x=1" gives "<random>.mp3".
     */
    final String generateFilename(String key) {
        String result = UUID.randomUUID().toString();

        String segment = Uri.parse(key).getLastPathSegment();
        // A segment without a dot adds nothing; "archive.tar.gz" keeps only ".gz".
        if ((segment != null) && (segment.lastIndexOf('.') >= 0)) {
            result += segment.substring(segment.lastIndexOf('.'));
        }

        return result;
    }

    /**
     * The app's own folder on external storage, which needs no storage permission.
     */
    final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.galrenor.masterysummary/cache/audio").getAbsolutePath();
    }

    /**
     * Writes every item, least recently used first, so that load gives the same order back.
     */
    final synchronized void save(File file) throws IOException {
        // Format: item count, then per item key, filename, cached flag, status name and index;
        // writeUTF throws on any string over 65535 encoded bytes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().filename);
                out.writeBoolean(entry.getValue().cached);
                out.writeUTF(entry.getValue().status.name());
                out.writeInt(entry.getValue().index);
            }
        }
    }

    final synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            // Items are put on top of what the map holds, in file order, so they become the most
            // recently used and eviction applies as they go in.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.filename = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.index = in.readInt();
                items.put(key, item);
            }
        }
    }
}
