/*
 * Tests the service's download path against an HTTP server on a free local port, started before
 * each test and stopped after it. Each test queues downloads with command() or queueDownload, runs
 * the services that follow (FileDownloader, AudioCacheSaver, AudioCacheUpdater) through the base
 * class, and then checks cache entries and statuses, bytes on disk, recorded broadcasts, the
 * download notification and how often the autoplay intent was sent. The server counts requests, so
 * a test can show that a cached item was not fetched again.
 */
package com.galrenor.masterysummary;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloadTest extends AudioCacheTestBase {
    private HttpServer server;
    private String base;
    /**
     * Counts every request the server handled in this test.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /** Serves each path's own name as its body: *.html as text/html, /missing* as 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back after start() to
        // build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The body is the path itself, so fetching /one.mp3 stores the bytes "/one.mp3", which
            // assertFetched relies on.
            byte[] body = path.getBytes(UTF_8);
            assertEquals("audio/*", exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body even on a 404, so the path is sent as the error
            // body too.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent download(String key) {
        return new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id is showing; tests use this to check that it was
        // removed.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** How often the autoplay intent was sent. */
    private long plays() {
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> "test.PLAY".equals(intent.getAction())).count();
    }

    private void assertFetched(String key, String path) throws Exception {
        // Removing base from the key gives the served path: base + "/one.mp3" yields "/one.mp3",
        // the expected file contents.
        assertArrayEquals(key.substring(base.length()).getBytes(UTF_8), Files.readAllBytes(new File(path).toPath()));
    }

    private void assertDownloaded(String key, String path) throws Exception {
        assertTrue(service.isCached(key));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getItem(key).status);
        assertFetched(key, path);
    }

    @Test
    public void downloadsFetchNotifyAutoplayAndSaveAfterTheLast() throws Exception {
        service.switchCache("downloads", false);
        // Runs what the switch queued, so the download services come next in the queue.
        runStartedServices();
        String one = base + "/one.mp3";
        String two = base + "/two.mp3";
        // The service sends this intent when a download asked for autoplay, and plays() counts
        // each send.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        command(download(one).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        command(download(two));

        // Only the first download runs here; the second stays queued, so its results are checked
        // after the next runStartedServices.
        assertEquals("FileDownloader", runNextService());
        String path = service.getItemPath(one);
        assertDownloaded(one, path);
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The notification text is the downloaded file's name.
        assertEquals(new File(path).getName(), notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, plays());

        // The saver runs only after the second, last download has finished.
        assertEquals(Arrays.asList("FileDownloader", "AudioCacheSaver"), runStartedServices());
        assertDownloaded(two, service.getItemPath(two));
        assertEquals(two, broadcast("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(two), broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // Still one, since only the first download asked for autoplay.
        assertEquals(1, plays());
        AudioCacheMap saved = readFile("downloads");
        assertTrue(saved.isCached(one) && saved.isCached(two));
        // With both downloads done, the notification has been removed.
        assertNull(notification());
    }

    @Test
    public void aCachedItemIsNotFetchedAgainUnlessOverwritten() throws Exception {
        String key = base + "/song.mp3";
        command(download(key));
        runStartedServices();
        String path = service.getItemPath(key);

        command(download(key));
        // A second plain request for a cached key starts no service, and the server still saw a
        // single request.
        assertTrue(runStartedServices().isEmpty());
        assertEquals(1, requests.get());
        assertEquals(path, broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // After ALREADY_IN_CACHE the item reads READY rather than DOWNLOADED.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(key).status);
        assertNull(notification());

        // OVERWRITE fetches again into a new path, as the next assertions check.
        command(download(key).putExtra(EXTRA + "OVERWRITE", true));
        assertEquals(Collections.singletonList("FileDownloader"), runStartedServices());
        assertNotEquals(path, service.getItemPath(key));
        assertDownloaded(key, service.getItemPath(key));
        assertNull(notification());
    }

    @Test
    public void htmlAndHttpErrorsAreReportedWithTheKey() throws Exception {
        // Two failures: a 200 response typed text/html, and a 404 for a path starting with
        // /missing; both must leave status ERROR and no file.
        for (String key : Arrays.asList(base + "/page.html", base + "/missing.mp3")) {
            command(download(key));
            runStartedServices();

            assertEquals(key, broadcast("ERROR").getStringExtra(EXTRA + "FILE"));
            assertNotNull(broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getItem(key).status);
            assertFalse(new File(service.getItemPath(key)).exists());
        }
    }

    @Test
    public void offlineNothingIsQueued() throws Exception {
        // Offline is set after startup, through the same connectivity broadcast the service saw at
        // startup.
        setOnline(false);

        // Refused offline: false is returned, no service is queued and no item is added.
        assertFalse(service.queueDownload(base + "/one.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.hasItem(base + "/one.mp3"));
        assertNull(notification());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String key = base + "/other.mp3";
        service.switchCache("first-list", false);
        command(download(key));
        // The switch happens after the download was queued but before it ran, yet the result must
        // still be saved to first-list's file.
        service.switchCache("second-list", false);

        // Only membership is checked, not the order in which the switch's services and the
        // downloader ran.
        assertTrue(runStartedServices().contains("AudioCacheUpdater"));
        AudioCacheMap first = readFile("first-list");
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, first.getItem(key).status);
        assertEquals(key, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFetched(key, broadcast("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    }
}
