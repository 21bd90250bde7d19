/*
 * Tests downloads by AudioCacheService from LocalServer, checking broadcasts, file contents, the
 * progress notification and the foreground state. The gate latch lets a served URL hold back its
 * response until the test counts it down, which keeps a download running while the test acts.
 * tearDown always releases the gate, so no server thread is left waiting. Downloads are started
 * either through control.downloadFile or through a DOWNLOAD start intent.
 */
package com.Dalbetec.goodapp;

import static com.Dalbetec.goodapp.AudioCacheServiceTest.ACTION;
import static com.Dalbetec.goodapp.AudioCacheServiceTest.BROADCAST;
import static com.Dalbetec.goodapp.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads into the audio cache, from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Every byte is 7, so a written file can be compared byte for byte with what was served.
     */
    private final byte[] audio = new byte[100000];
    /**
     * Count 1: a single countDown releases every gated response at once.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private ServiceHost host;
    private LocalServer server;
    private AudioCacheService service;
    private AudioCacheControl control;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        Arrays.fill(audio, (byte) 7);
        server = new LocalServer();
        host = new ServiceHost(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR", BROADCAST + "SAVED",
                BROADCAST + "STATUS_CHANGE", "goodapp.test.PLAY");
        service = host.start(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
        control = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        gate.countDown();
        host.close();
        server.stop();
    }

    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    private void awaitState(final String url, final CacheItem.CacheState state) {
        host.until(() -> control.getItem(url).state == state);
    }

    @Test
    public void downloadsLandInTheCacheAndTheCacheIsSaved() throws Exception {
        // The ERROR broadcast for the file that doesn't exist yet is awaited before any download
        // starts.
        service.selectFile("downloads.cache");
        host.await(BROADCAST + "ERROR");
        String first = server.serve("/first.mp3", 200, "audio/mpeg", audio, null);
        String second = server.serve("/second.mp3", 200, "audio/mpeg", audio, gate);
        // downloadFile returns true when it accepts the URL; the second URL goes through a start
        // intent instead.
        assertTrue(control.downloadFile(first));
        host.start(download(second));

        assertEquals(first, host.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = host.await(BROADCAST + "DOWNLOADED");
        assertEquals(first, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // Downloads are written to an audio folder inside the app's cache directory.
        assertEquals(new File(host.app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        assertTrue(control.isCached(first));
        assertEquals(CacheItem.CacheState.DOWNLOADED, control.getItem(first).state);

        final NotificationManager notifications = (NotificationManager)
                host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Progress above zero, with a maximum equal to the body length, shows the notification
        // followed the size the server sent.
        host.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return null != shown && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0
                    && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == audio.length;
        });
        // The service stays in the foreground while the gated second download is still waiting.
        assertFalse(shadowOf(service).isForegroundStopped());
        gate.countDown();
        assertEquals(second, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertArrayEquals(audio, Files.readAllBytes(new File(control.getFilePath(second)).toPath()));
        // After both downloads the cache is saved to the selected file, and only then does the
        // foreground end.
        assertEquals("downloads.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.load(host.app, "downloads.cache").isCached(second));
    }

    @Test
    public void autoplayIsSentOnceDownloaded() {
        String url = server.serve("/play.mp3", 200, "audio/mpeg", audio, null);
        // The service sends the AUTOPLAY_INTENT PendingIntent once the file is downloaded; the
        // test's own action proves that it was sent.
        host.start(download(url).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(host.app, 0, new Intent("goodapp.test.PLAY"),
                        PendingIntent.FLAG_IMMUTABLE)));
        host.await(BROADCAST + "DOWNLOADED");
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream()
                .anyMatch(sent -> "goodapp.test.PLAY".equals(sent.getAction())));
    }

    @Test
    public void aCachedUrlIsNotFetchedAgain() {
        String url = server.serve("/again.mp3", 200, "audio/mpeg", audio, null);
        control.downloadFile(url);
        host.await(BROADCAST + "DOWNLOADED");
        // A cached URL is accepted without a second request: the server counts one hit, and
        // ALREADY_IN_CACHE carries the existing path.
        assertTrue(control.downloadFile(url));
        assertEquals(control.getFilePath(url), host.await(BROADCAST + "ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(1, server.hits("/again.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlPageOrAnHttpErrorIsAnError() {
        // A 200 response with an HTML type is refused just like an error status, and no partial
        // file is left.
        String page = server.serve("/page.mp3", 200, "text/html; charset=utf-8",
                "<html>Sign in</html>".getBytes(), null);
        control.downloadFile(page);
        assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        awaitState(page, CacheItem.CacheState.ERROR);
        assertFalse(new File(control.getFilePath(page)).exists());

        String missing = server.serve("/missing.mp3", 404, "audio/mpeg", audio, null);
        control.downloadFile(missing);
        assertTrue(host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("HTTP 404"));
        awaitState(missing, CacheItem.CacheState.ERROR);
        assertFalse(new File(control.getFilePath(missing)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = server.serve("/long.mp3", 200, "audio/mpeg", audio, gate);
        control.downloadFile(url);
        awaitState(url, CacheItem.CacheState.DOWNLOADING);
        // The cancel arrives while the gated response holds the download, and runStarted is called
        // before the gate opens, so the cancel is handled while the download is still blocked.
        control.cancelDownload(url);
        host.runStarted();
        gate.countDown();
        awaitState(url, CacheItem.CacheState.CANCELLED);
        assertFalse(control.isCached(url));
        assertFalse(new File(control.getFilePath(url)).exists());
    }

    @Test
    public void nothingIsFetchedOffline() {
        String url = server.serve("/offline.mp3", 200, "audio/mpeg", audio, null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.until(() -> !NetworkState.isOnline());
        // While offline, downloadFile refuses at once: it returns false, starts no service and
        // makes no request.
        assertFalse(control.downloadFile(url));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(0, server.hits("/offline.mp3"));
    }

    @Test
    public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        service.selectFile("before.cache");
        host.await(BROADCAST + "ERROR");
        String url = server.serve("/slow.mp3", 200, "audio/mpeg", audio, gate);
        control.downloadFile(url);
        host.await(BROADCAST + "DOWNLOADING");
        // Switching files during a download saves before.cache at once; the finished download is
        // still recorded in before.cache, in memory and on disk, and not in the newly selected
        // cache.
        service.selectFile("after.cache");
        assertEquals("before.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        gate.countDown();

        assertEquals(url, host.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheService.findCache("before.cache").isCached(url));
        assertTrue(AudioCacheMap.load(host.app, "before.cache").isCached(url));
        assertFalse(control.hasItem(url));
    }
}
