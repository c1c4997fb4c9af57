/*
 * Robolectric tests of the file side of the cache service: saving through AudioCacheSaver,
 * switching and loading through AudioCacheLoader, and merging then deleting a preloaded file. Each
 * test drives the service with command intents, runs the started IntentServices by hand with
 * runStartedServices and checks their names, then checks the files written and the broadcasts
 * collected by AudioCacheTestBase.
 */
package com.galrenor.masterysummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AudioCacheFilesTest extends AudioCacheTestBase {

    /**
     * Marks key cached with filename key.mp3 and status DOWNLOADED; only the filename is set on
     * the map directly.
     */
    private void cacheItem(String key) {
        service.cache.setItemFilename(key, key + ".mp3");
        service.setItemFlag(key, true);
        service.setItemStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
    }

    @Test
    public void saveWritesTheMapAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
        cacheItem("a");
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals(Collections.singletonList("AudioCacheSaver"), runStartedServices());
        assertTrue(readFile("saved").isCached("a"));
        assertEquals("saved", broadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));

        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Nothing changed since the save, so no saver starts.
        command(onlyIfChanged);
        assertTrue(runStartedServices().isEmpty());
        // Each sleep puts the next change at a later clock reading than the save before it.
        Thread.sleep(2);
        service.setItemStatus("b", CacheItem.CacheItemStatus.QUEUED);
        command(onlyIfChanged);
        assertEquals(Collections.singletonList("AudioCacheSaver"), runStartedServices());
        assertTrue(readFile("saved").hasItem("b"));

        // a change made after the saver wrote, before its SAVED arrives, is still unsaved
        Thread.sleep(2);
        service.setItemStatus("c", CacheItem.CacheItemStatus.QUEUED);
        command(onlyIfChanged);
        // The saver runs here by hand, before idle delivers its SAVED broadcast, so d is set while
        // that answer is pending.
        Intent save = shadowOf(app).getNextStartedService();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(2);
        service.setItemStatus("d", CacheItem.CacheItemStatus.QUEUED);
        idle();
        // The file was written before d was set.
        assertFalse(readFile("saved").hasItem("d"));
        command(onlyIfChanged);
        // d is still unsaved, so ONLY_IF_CHANGED starts a new saver.
        assertEquals(Collections.singletonList("AudioCacheSaver"), runStartedServices());
        assertTrue(readFile("saved").hasItem("d"));
    }

    @Test
    public void switchingLoadsTheSavedFileAndMergesWhatCameMeanwhile() throws Exception {
        cacheItem("a");
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "playlist"));
        runStartedServices();
        // as in a new process, where nothing is registered yet
        AudioCacheService.registerCache("playlist", null);

        // Switching starts a loader, and b is set before it runs, so the loaded map must keep b.
        service.switchCache("playlist", false);
        service.setItemStatus("b", CacheItem.CacheItemStatus.QUEUED);
        assertEquals(Collections.singletonList("AudioCacheLoader"), runStartedServices());
        assertEquals("playlist", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("a"));
        // The path is rebuilt from the saved filename under the cache folder.
        assertEquals(service.getCacheDirectory() + "/a.mp3", service.getItemPath("a"));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, service.getItem("b").status);

        broadcasts.clear();
        // LOAD_CACHE with no FILENAME loads the current file again.
        command(new Intent(ACTION + "LOAD_CACHE"));
        assertEquals(Collections.singletonList("AudioCacheLoader"), runStartedServices());
        assertEquals("playlist", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("a"));
        assertTrue(service.hasItem("b"));

        // a load of a file that isn't current is dropped, and doesn't block a later load of it
        command(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        command(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"));
        assertEquals(Arrays.asList("AudioCacheSaver", "AudioCacheLoader"), runStartedServices());
        broadcasts.clear();
        service.switchCache("other", false);
        command(new Intent(ACTION + "LOAD_CACHE"));
        assertEquals(Collections.singletonList("AudioCacheLoader"), runStartedServices());
        assertEquals("other", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));

        service.switchCache("no-such-file", false);
        runStartedServices();
        // A missing file ends in an ERROR broadcast whose FILE extra is empty.
        assertEquals("", broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void aPreloadedFileIsMergedInAndDeleted() throws Exception {
        // A file saved outside the service, holding only p as cached.
        AudioCacheMap preloaded = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        preloaded.setItemFlag("p", true);
        final File file = app.getFileStreamPath("preloaded");
        preloaded.save(file);
        service.setItemStatus("c", CacheItem.CacheItemStatus.QUEUED);

        // Both names must count as not found afterwards, the merged one as well as the missing
        // one.
        for (String name : Arrays.asList("preloaded", "missing")) {
            app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", name)
                    .putExtra(EXTRA + "MERGE_AND_DELETE", true));
            runStartedServices();
            assertTrue(AudioCacheService.wasNotFound(app, name));
        }
        // The file is deleted asynchronously, so the test waits for it.
        waitFor(() -> !file.exists());

        assertFalse(file.exists());
        assertTrue(service.isCached("p"));
        assertTrue(service.hasItem("c"));
        assertEquals("preloaded", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        // A missing file sent with MERGE_AND_DELETE is not an error.
        assertNull(broadcast("ERROR"));
    }
}
