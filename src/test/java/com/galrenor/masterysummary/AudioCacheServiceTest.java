/*
 * Robolectric tests of AudioCacheService from outside: its notification channel, handling of
 * FileDownloader broadcasts, item access through the binder and the SET_ITEM intent, eviction when
 * the map fills, and deletion of cached files in its several outcomes. Helpers from
 * AudioCacheTestBase start the service, deliver commands, run pending work and collect the local
 * broadcasts it sends.
 */
package com.galrenor.masterysummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import org.junit.Test;

public class AudioCacheServiceTest extends AudioCacheTestBase {

    @Test
    public void startMakesTheChannelAndListensToTheDownloader() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel with id audio_cache must exist after start, named from the string resource.
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel("audio_cache").getName().toString());

        Intent intent = new Intent("com.galrenor.masterysummary.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", "http://host/a.mp3");
        intent.putExtra(EXTRA + "TO_PATH", "/cache/a.mp3");
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();

        // A DOWNLOADING broadcast with the same source and target must be seen.
        assertEquals("http://host/a.mp3", broadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("/cache/a.mp3", broadcast("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void boundClientsSetAndReadItems() {
        AudioCacheController controller = (AudioCacheController)
                ((ServiceBinder<?>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        controller.setItemStatus("a", CacheItem.CacheItemStatus.QUEUED);
        controller.setItemFlag("a", true);
        controller.setItemIndex("a", 5);
        // setItemStatusAt on a new key creates it with index 3.
        controller.setItemStatusAt("b", 3, CacheItem.CacheItemStatus.DOWNLOADING);
        idle();

        assertTrue(controller.isCached("a"));
        assertFalse(controller.isCached("b"));
        assertTrue(controller.hasItem("b"));
        assertEquals(5, controller.getItem("a").index);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADING, controller.getItem("b").status);
        assertEquals(3, controller.getItem("b").index);
        assertEquals("b", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        // Two broadcasts, one per status call; the flag and index setters send none.
        assertEquals(2, broadcasts.size());
    }

    @Test
    public void setItemIntentSetsTheStatus() {
        // SET_ITEM takes the status by its enum name.
        command(new Intent(ACTION + "SET_ITEM").putExtra(EXTRA + "FILE", "a").putExtra(EXTRA + "STATUS", "CANCELLED"));

        assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getItem("a").status);
        assertEquals("a", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals("CANCELLED", broadcast("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    /** Gives key a file in the cache folder and marks it cached, as a download does. */
    private File cachedFile(String key) throws Exception {
        service.cache.setItemFilename(key, key + ".mp3");
        service.setItemFlag(key, true);
        File file = new File(service.getItemPath(key));
        // mkdirs first, so createNewFile finds its folder.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void theFullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        final File file = cachedFile("first");
        service.setItemStatus("uncached", CacheItem.CacheItemStatus.ERROR);
        // isCached counts as access and moves first behind uncached; the loop then adds
        // defaultCacheSize new keys, so the two eldest, uncached and then first, are evicted.
        service.isCached("first");
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.CacheItemStatus.READY);
        }
        // The file delete answers from another thread, so the test waits for DELETED.
        waitFor(() -> broadcast("DELETED") != null);

        assertFalse(service.hasItem("uncached"));
        assertFalse(service.hasItem("first"));
        assertTrue(service.hasItem("item0"));
        assertFalse(file.exists());
        // DELETED carries the key as FROM_URI and the full path as TO_PATH.
        assertEquals("first", broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deleteRemovesTheFileOnlineAndOffline() throws Exception {
        for (boolean online : new boolean[] {true, false}) {
            // Deletion must work both with and without a network.
            setOnline(online);
            final String key = "song" + online;
            final File file = cachedFile(key);
            command(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", key));
            waitFor(() -> !service.isCached(key));

            assertFalse(file.exists());
            // A deleted item goes back to READY.
            assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(key).status);
            assertEquals(key, broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(file.getPath(), broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        }
    }

    @Test
    public void deleteBranches() throws Exception {
        // a file that is already gone: the flag is cleared with no broadcast
        assertTrue(cachedFile("gone").delete());
        // deleteItem returns true for a cached key even when its file is already gone.
        assertTrue(service.deleteItem("gone"));
        assertFalse(service.isCached("gone"));
        assertNull(broadcast("DELETED"));

        // A key that was never cached gives false.
        assertFalse(service.deleteItem("never-cached"));

        // a folder that holds a file can't be deleted
        File folder = cachedFile("folder");
        // The cached path becomes a folder holding a file, so the delete fails.
        assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
        assertTrue(service.deleteItem("folder"));
        waitFor(() -> broadcast("ERROR") != null);
        assertEquals("folder", broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // A failed delete leaves the item cached and answers ERROR with the key and a message
        // naming the path.
        assertTrue(service.isCached("folder"));

        // the service is gone before the delete answers
        cachedFile("last");
        assertTrue(service.deleteItem("last"));
        // Destroying the service before the background delete returns must still yield DELETED.
        controller.destroy();
        waitFor(() -> broadcast("DELETED") != null);
        assertEquals("last", broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }
}
