/*
 * Robolectric tests that drive the playlist manager services through ServiceHost. Each test starts
 * an intent, then waits for the service's local broadcast and checks its extras and the stored
 * status. roundTrip runs expand, save and load back for one copy of the service. It takes that
 * copy's action prefix, class, and its own methods for setting, getting and reading status, so
 * four copies can share the same checks. Other tests cover the failure statuses reported for
 * missing, stale, broken or absent input, and cancellation.
 */
package com.Dalbetec.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys share this one prefix for every copy, while action and broadcast names carry the
     * copy's own prefix.
     */
    private static final String EXTRA = "com.Dalbetec.goodapp.PlaylistManager.extra.";
    /**
     * Actions are built as PREFIX + "action." + name and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = "com.Dalbetec.goodapp.Audio309549.PlaylistManager.";

    private ServiceHost host;

    @After
    public void tearDown() {
        // Destroys the services and unregisters the receiver, so no instance or listener carries
        // over into the next test.
        host.close();
    }

    @Before
    public void setUp() {
        // The loaded playlist is static, so it is cleared first. The error tests depend on
        // starting with no playlist.
        Audio309549_PlaylistManager.setLoadedPlaylist(null);
        List<String> actions = new ArrayList<String>();
        // Four copies times five broadcast kinds gives 20 actions. They must be registered before
        // any service starts, or early broadcasts would be missed.
        for (String copy : new String[] {"49", "51", "52", "54"}) {
            for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                actions.add("com.Dalbetec.goodapp.Audio3095" + copy + ".PlaylistManager.broadcast."
                        + broadcast);
            }
        }
        host = new ServiceHost(actions.toArray(new String[0]));
    }

    private Intent intent(String prefix, Class<?> service, String action, String filename) {
        Intent intent = new Intent(prefix + "action." + action, null, host.app, service);
        // A null filename leaves the extra out, which is how the LOAD error case is produced.
        return null == filename ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expandIntent(String prefix, Class<?> service, String filename) {
        // SAVE_AFTER_EXPANDING is true, so an expand is expected to send both PLAYLIST_EXPANDED
        // and PLAYLIST_SAVED.
        return intent(prefix, service, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String status(String prefix, String broadcast) {
        // await removes the broadcast it returns, so consecutive calls read successive broadcasts
        // of the same kind.
        return host.await(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Expands a base playlist with the app's arrays and saves it, then loads it back, through one
     * copy of the playlist service with its own names for the calls.
     */
    private Playlist roundTrip(String prefix, Class<?> service, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> status,
            Intent loadIntent) {
        // The base has no tracks. After the reload, the track count must therefore equal the
        // number of titles, meaning expand added exactly one track per array entry.
        Playlist base = new Playlist("base", "Base");
        base.category = "talk";
        setPlaylist.accept(base);
        host.start(expandIntent(prefix, service, "saved.json"));
        assertEquals("base", host.await(prefix + "broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded playlist must be the very object AudioService.playlist now holds, not a
        // copy.
        assertSame(getPlaylist.get(), AudioService.playlist);
        assertEquals("saved.json", host.await(prefix + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(host.app));

        // Clearing the playlist before loading means everything checked afterwards must have come
        // from the saved file.
        setPlaylist.accept(null);
        host.start(loadIntent);
        Intent loaded = host.await(prefix + "broadcast.PLAYLIST_LOADED");
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("base", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status.apply(host.app));
        Playlist playlist = getPlaylist.get();
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles.length, playlist.tracks.size());
        // The last track is compared with the last entry of both the titles and the files arrays,
        // which checks that order is kept.
        AudioItem last = playlist.tracks.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals(host.app.getResources().getStringArray(R.array.track_files)[titles.length - 1],
                last.file);
        assertEquals("Base", playlist.name);
        return playlist;
    }

    @Test
    public void expandSavesAPlaylistThatLoadReadsBack() {
        Playlist playlist = roundTrip(PREFIX, Audio309549_PlaylistManager.class,
                Audio309549_PlaylistManager::setLoadedPlaylist,
                Audio309549_PlaylistManager::getLoadedPlaylist,
                Audio309549_PlaylistManager::getStatus,
                Audio309549_PlaylistManager.buildLoadIntent(host.app, "saved.json"));
        // The category set on the base before expanding survives the save and the load.
        assertEquals("talk", playlist.category);
        assertSame(playlist, AudioService.playlist);
        // Once both broadcasts have arrived, the service no longer reports a load or an expand as
        // running.
        assertFalse(Audio309549_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void eachCopyRoundTripsThroughItsOwnNames() {
        String prefix = "com.Dalbetec.goodapp.Audio309551.PlaylistManager.";
        // The same round trip under three more copies, each with its own prefix and method names.
        // A mismatch would show up as a timeout in await.
        roundTrip(prefix, Audio309551_PlaylistManager.class,
                Audio309551_PlaylistManager::setCurrentPlaylist,
                Audio309551_PlaylistManager::getCurrentPlaylist,
                Audio309551_PlaylistManager::readStatus,
                Audio309551_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        prefix = "com.Dalbetec.goodapp.Audio309552.PlaylistManager.";
        roundTrip(prefix, Audio309552_PlaylistManager.class,
                Audio309552_PlaylistManager::setCachedPlaylist,
                Audio309552_PlaylistManager::getCachedPlaylist,
                Audio309552_PlaylistManager::getStoredStatus,
                Audio309552_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        prefix = "com.Dalbetec.goodapp.Audio309554.PlaylistManager.";
        roundTrip(prefix, Audio309554_PlaylistManager.class,
                Audio309554_PlaylistManager::setCurrentPlaylist,
                Audio309554_PlaylistManager::getCurrentPlaylist,
                Audio309554_PlaylistManager::getStatus,
                Audio309554_PlaylistManager.createLoadIntent(host.app, "saved.json"));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist("mine", "Mine");
        playlist.tracks.add(new AudioItem("http://host/a.mp3", "A", "The A", "mp3"));
        Audio309549_PlaylistManager.setLoadedPlaylist(playlist);
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "SAVE", "mine.json"));
        assertEquals("mine.json", host.await(PREFIX + "broadcast.PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        // The file is read back with PlaylistLoader directly, outside the service, to check that
        // the description survives.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "mine.json");
        assertEquals("The A", loader.createPlaylist(host.app).tracks.get(0).description);
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        Audio309549_PlaylistManager.setLoadedPlaylist(new Playlist("old", "Old"));
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "SAVE", "old.json"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // The file is written at least 20 ms before the load. With a 5 ms maximum age it must
        // count as STALE.
        Thread.sleep(20);
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "LOAD", "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals("STALE", status(PREFIX, "PLAYLIST_NOT_LOADED"));

        host.start(Audio309549_PlaylistManager.buildLoadIntent(host.app, "none.json"));
        assertEquals("NOT_FOUND", status(PREFIX, "PLAYLIST_NOT_LOADED"));

        // Mode 0 is a private file. The JSON is cut off after the opening bracket, so reading it
        // fails with ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        host.start(Audio309549_PlaylistManager.buildLoadIntent(host.app, "bad.json"));
        assertEquals("ERROR_LOADING", status(PREFIX, "PLAYLIST_NOT_LOADED"));

        // A LOAD with no filename is reported on the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, and the stored status stays ERROR_LOADING.
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "LOAD", null));
        assertEquals("ERROR_LOADING", status(PREFIX, "ERROR"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio309549_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void expandAndSaveWithoutAPlaylistAreErrors() {
        // setUp left no playlist, so both expand and save have nothing to work on. The save must
        // also leave no file behind.
        host.start(expandIntent(PREFIX, Audio309549_PlaylistManager.class, "x.json"));
        assertEquals("ERROR_EXPANDING", status(PREFIX, "ERROR"));
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "SAVE", "x.json"));
        assertEquals("ERROR_SAVING", status(PREFIX, "ERROR"));
        assertFalse(host.app.getFileStreamPath("x.json").exists());
    }

    /**
     * A cancel that reaches the service before its worker takes up a load or an expand.
     */
    @Test
    public void cancelStopsALoadAndAnExpand() {
        Audio309549_PlaylistManager.setLoadedPlaylist(new Playlist("base", "Base"));
        // Saving first makes c.json exist, so a failed load can only come from the cancel, not
        // from NOT_FOUND.
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "SAVE", "c.json"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        // One CANCEL, started before the load and the expand, is expected to stop both of them.
        host.start(intent(PREFIX, Audio309549_PlaylistManager.class, "CANCEL", null));
        host.start(Audio309549_PlaylistManager.buildLoadIntent(host.app, "c.json"));
        assertEquals("CANCELLED_LOADING", status(PREFIX, "ERROR"));
        host.start(expandIntent(PREFIX, Audio309549_PlaylistManager.class, "c.json"));
        assertEquals("CANCELLED_EXPANDING", status(PREFIX, "ERROR"));
        assertEquals("base", Audio309549_PlaylistManager.getLoadedPlaylist().id);
        // The playlist is still the unchanged base with no tracks, so the cancelled expand added
        // nothing.
        assertEquals(0, Audio309549_PlaylistManager.getLoadedPlaylist().tracks.size());
    }

    @Test
    public void aCancelledLoaderStopsReading() throws Exception {
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(new Playlist("p", "P"));
        // The file exists, so the null result below comes from the CANCELLED state and not from a
        // failed read.
        saver.save(host.app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        loader.load(host.app, "p.json");
        assertNull(loader.createPlaylist(host.app));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "P");
        // After cancel, addTracks adds none of the given entries, so build returns a playlist with
        // 0 tracks.
        expander.cancel();
        assertEquals(0, expander.addTracks(new String[] {"f"}, new String[] {"t"},
                new String[] {"d"}, new String[] {"mp3"}).build().tracks.size());
    }
}
