/*
 * Robolectric tests for AudioCacheService, driven two ways: by start intents whose actions use the
 * ACTION prefix and whose extras use EXTRA, and by direct calls on the AudioCacheControl that the
 * binder returns. Results come back as broadcasts under the BROADCAST prefix, which the tests
 * await through ServiceHost. Cache files are written and read with AudioCacheMap, so tests can
 * prepare or check them without the service.
 */
package com.Dalbetec.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These prefixes must match the service's own strings; FileDownloaderTest imports them too.
     */
    static final String ACTION = "com.Dalbetec.goodapp.AudioCache.action.";
    static final String BROADCAST = "com.Dalbetec.goodapp.AudioCache.broadcast.";
    static final String EXTRA = "com.Dalbetec.goodapp.extra.";
    private static final String URL = "http://music.test/one.mp3";

    private ServiceHost host;
    private AudioCacheService service;
    private AudioCacheControl control;

    @After
    public void tearDown() {
        host.close();
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // Lists every broadcast the tests here await.
        host = new ServiceHost(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "STATUS_CHANGE");
        service = host.start(new Intent(ACTION + "START", null, host.app, AudioCacheService.class));
        // The binder's service is typed AudioCacheService but assigned to AudioCacheControl, so
        // the service implements that interface.
        control = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
    }

    private void command(String action, String extra, String value) {
        host.start(new Intent(ACTION + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
    }

    private void writeCache(String filename, String url, String path) throws IOException {
        // Builds a one-entry cache file directly, so the tests that read it don't depend on a
        // download.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath(url, path);
        map.setDownloaded(url, true);
        map.save(host.app, filename);
    }

    @Test
    public void saveCacheWritesTheCacheToTheFile() throws Exception {
        control.setDownloaded(URL, true);
        command("SAVE_CACHE", "FILENAME", "save.cache");
        assertEquals("save.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.load(host.app, "save.cache").isCached(URL));
    }

    @Test
    public void loadCacheReadsTheFileBack() {
        // Selecting a file that doesn't exist yet gives an ERROR broadcast with an empty FILE
        // extra, and the file still stays selected.
        service.selectFile("load.cache");
        assertEquals("", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        control.setDownloaded(URL, true);
        // An empty FILENAME makes SAVE_CACHE write to the selected file, as the load.cache in the
        // SAVED extra shows.
        command("SAVE_CACHE", "FILENAME", "");
        assertEquals("load.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The flag is cleared in memory first, so isCached afterwards can only come from the file.
        control.setDownloaded(URL, false);
        command("LOAD_CACHE", "FILENAME", "load.cache");
        assertEquals("load.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(control.isCached(URL));

        // A missing file is reported as an error, not treated as an empty cache.
        command("LOAD_CACHE", "FILENAME", "missing.cache");
        host.await(BROADCAST + "ERROR");
    }

    @Test
    public void selectFileSavesTheOldCacheAndLoadsTheNewOne() throws Exception {
        writeCache("b.cache", URL, "/music/one.mp3");
        service.selectFile("a.cache");
        host.await(BROADCAST + "ERROR");
        control.setDownloaded("http://music.test/a.mp3", true);

        // Switching files first saves the current cache under the old name and then replaces the
        // entries in memory with the new file's; so a.mp3 is gone from memory but kept on disk.
        service.selectFile("b.cache");
        assertEquals("a.cache", host.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("b.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(control.isCached(URL));
        assertEquals("/music/one.mp3", control.getFilePath(URL));
        assertFalse(control.hasItem("http://music.test/a.mp3"));
        assertTrue(AudioCacheMap.load(host.app, "a.cache").isCached("http://music.test/a.mp3"));
    }

    @Test
    public void mergeCacheTakesTheEntriesInOnceAndDeletesTheFile() throws Exception {
        writeCache("m.cache", URL, "/music/one.mp3");
        service.selectFile("current.cache");
        host.await(BROADCAST + "ERROR");
        control.setDownloaded("http://music.test/c.mp3", true);

        // Merging adds the file's entries to the current ones instead of replacing them, then
        // deletes the file and records notfound_ plus the filename in the service's shared
        // preferences.
        service.mergeCache("m.cache");
        assertEquals("m.cache", host.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(control.isCached(URL));
        assertTrue(control.isCached("http://music.test/c.mp3"));
        // The file is removed after the LOADED broadcast, so the test polls for its deletion.
        host.until(() -> !host.app.getFileStreamPath("m.cache").exists());
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_m.cache", false));

        // A second merge of the same name starts no service work, so each file is merged only
        // once.
        service.mergeCache("m.cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void deleteRemovesADownloadedFileOnlyWhenOnline() throws Exception {
        File file = new File(host.app.getCacheDir(), "one.mp3");
        assertTrue(file.createNewFile());
        writeCache("d.cache", URL, file.getPath());
        service.selectFile("d.cache");
        host.await(BROADCAST + "LOADED");

        // NetworkState receives this broadcast in the test app; while offline, deleteCachedFile
        // returns false and leaves the file in place.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        host.until(() -> !NetworkState.isOnline());
        assertFalse(control.deleteCachedFile(URL));
        assertTrue(file.exists());

        // A connectivity broadcast with no extra counts as online again.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.until(NetworkState::isOnline);
        command("DELETE", "FROM_URI", URL);
        Intent deleted = host.await(BROADCAST + "DELETED");
        assertEquals(URL, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(control.isCached(URL));

        // A delete that ends after the service is destroyed still marks the file gone.
        assertTrue(file.createNewFile());
        control.setDownloaded(URL, true);
        // Keeps the service's map for d.cache from before onDestroy, so the test can watch it once
        // the service is gone.
        AudioCacheMap map = AudioCacheService.findCache("d.cache");
        assertTrue(control.deleteCachedFile(URL));
        service.onDestroy();
        // Polled because the delete ends only after onDestroy has returned.
        host.until(() -> !map.isCached(URL));
        assertFalse(file.exists());
    }

    @Test
    public void binderUpdatesBroadcastEachChange() {
        // Each control setter sends its own STATUS_CHANGE, so each one is awaited before the next
        // call.
        control.setState(URL, CacheItem.CacheState.QUEUED);
        Intent change = host.await(BROADCAST + "STATUS_CHANGE");
        assertEquals(URL, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        control.setDownloaded(URL, true);
        host.await(BROADCAST + "STATUS_CHANGE");
        control.setProgress(URL, 42);
        host.await(BROADCAST + "STATUS_CHANGE");

        assertTrue(control.hasItem(URL));
        assertTrue(control.isCached(URL));
        assertEquals(42, control.getItem(URL).progress);
        assertEquals(CacheItem.CacheState.QUEUED, control.getItem(URL).state);
        // A URL with no recorded path reads back as an empty string.
        assertEquals("", control.getFilePath(URL));
        assertFalse(control.hasItem("http://music.test/none.mp3"));
        // getItem on an unknown URL returns a default item rather than null, while hasItem stays
        // false.
        assertFalse(control.getItem("http://music.test/none.mp3").downloaded);
    }
}
