/*
 * Unit tests of AudioCacheMap with a capacity of two, run under Robolectric for Uri and file
 * access: the cached rule, merge precedence, fresh filenames and a save and load round trip that
 * keeps recency order.
 */
package com.galrenor.masterysummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Capacity 2, so a third key evicts at once.
     */
    private final AudioCacheMap map = new AudioCacheMap(2, null);

    @Test
    public void cachedMeansHeldAndFlagged() {
        map.setItemStatus("a", CacheItem.CacheItemStatus.DOWNLOADED);
        // DOWNLOADED status without the flag isn't cached.
        assertFalse(map.isCached("a"));
        map.setItemFlag("a", true);
        assertTrue(map.isCached("a"));
        assertFalse(map.isCached("b"));
    }

    @Test
    public void mergedItemsWinAndFilenamesAreFresh() {
        map.setItemStatus("a", CacheItem.CacheItemStatus.ERROR);
        map.setItemStatus("b", CacheItem.CacheItemStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setItemStatus("a", CacheItem.CacheItemStatus.DOWNLOADED);
        // other's a replaces this map's a; b, absent from other, is kept.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, map.getItem("a").status);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, map.getItem("b").status);

        String name = map.generateFilename("http://host/x/song.mp3?id=1");
        assertTrue(name.endsWith(".mp3"));
        // Two calls on the same key differ in their random part.
        assertNotEquals(name, map.generateFilename("http://host/x/song.mp3?id=1"));
    }

    @Test
    public void saveAndLoadKeepEveryFieldAndTheOrder() throws Exception {
        map.setItemStatus("b", CacheItem.CacheItemStatus.ERROR);
        // a is touched after b, so the file holds b first, then a.
        map.setItemStatusAt("a", 4, CacheItem.CacheItemStatus.DOWNLOADED);
        map.setItemFlag("a", true);
        map.setItemFilename("a", "a.ogg");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved");
        map.save(file);

        AudioCacheMap loaded = new AudioCacheMap(2, null);
        loaded.load(file);
        // "b" is still the least recently used, so it goes first
        loaded.setItemStatus("c", CacheItem.CacheItemStatus.READY);
        assertFalse(loaded.hasItem("b"));
        assertTrue(loaded.isCached("a"));
        assertEquals(4, loaded.getItem("a").index);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, loaded.getItem("a").status);
        // The same filename under the same folder gives the same path.
        assertEquals(map.getItemPath("a"), loaded.getItemPath("a"));
    }
}
