/*
 * Robolectric tests for the Audio309549 activity and its playlist manager, with audio served by
 * LocalServer. start() saves the given tracks with PlaylistLoader into the activity's playlist
 * file, builds the activity, and then waits for the manager's loaded broadcast. The tests use host
 * to await those broadcasts and to poll conditions with until(). setUp clears the manager's static
 * loaded playlist, so no test reuses a playlist from an earlier one.
 */
package com.Dalbetec.goodapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v24Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio309549Test {

    private static final String BROADCAST = "com.Dalbetec.goodapp.Audio309549.PlaylistManager.broadcast.";

    private ServiceHost host;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // The loaded playlist is static, so without this reset it would outlive the previous
        // test's activity.
        Audio309549_PlaylistManager.setLoadedPlaylist(null);
        host = new ServiceHost(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_SAVED");
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    private Audio309549 start(AudioItem... tracks) throws Exception {
        // With no tracks no playlist file is written; the first test relies on this to cover a
        // start with no saved playlist.
        if (tracks.length > 0) {
            Playlist playlist = new Playlist("test", "Test");
            playlist.tracks.addAll(Arrays.asList(tracks));
            new Playlist.PlaylistLoader(playlist).save(host.app, Audio309549.PLAYLIST_FILENAME);
        }
        Audio309549 activity = Robolectric.buildActivity(Audio309549.class).setup().get();
        if (tracks.length > 0) {
            host.await(BROADCAST + "PLAYLIST_LOADED");
        }
        return activity;
    }

    private static ListView tracks(Audio309549 activity) {
        return (ListView) activity.findViewById(R.id.tracks);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog choose(Audio309549 activity, int position) {
        // A null view is enough to fire the list's item listener; the latest dialog is whatever
        // that click opened.
        tracks(activity).performItemClick(null, position, position);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartExpandsAndSavesTheBasePlaylistAndTheNextStartLoadsIt() throws Exception {
        String[] titles = host.app.getResources().getStringArray(R.array.track_titles);
        Audio309549 first = start();
        host.await(BROADCAST + "PLAYLIST_SAVED");
        assertEquals(titles.length, tracks(first).getCount());
        assertEquals(titles[0], tracks(first).getItemAtPosition(0));

        // Clearing the static playlist again makes the second activity read the file the first one
        // saved rather than reuse the one in memory.
        Audio309549_PlaylistManager.setLoadedPlaylist(null);
        Audio309549 next = Robolectric.buildActivity(Audio309549.class).setup().get();
        host.await(BROADCAST + "PLAYLIST_LOADED");
        assertEquals(titles.length, tracks(next).getCount());
        assertEquals(titles[titles.length - 1], tracks(next).getItemAtPosition(titles.length - 1));
    }

    @Test
    public void choosingATrackShowsItsTag() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist("The Band");
        tag.setAlbum("First");
        tag.setYear("1999");
        // Pads the tag with 4000 zero bytes, so the served body holds audio after the tag and not
        // only the tag.
        byte[] audio = Arrays.copyOf(tag.toBytes(), tag.toBytes().length + 4000);
        final Audio309549 activity = start(
                new AudioItem(server.serve("/tagged.mp3", 200, "audio/mpeg", audio, null),
                        "Tagged", "Has a tag", "mp3"),
                new AudioItem(server.serve("/plain.mp3", 200, "audio/mpeg", new byte[4000], null),
                        "Plain", "Has none", "mp3"));

        Dialog progress = choose(activity, 0);
        assertTrue(progress instanceof ProgressDialog);
        // The tag fetch runs in the background, so the test polls the activity's flag instead of
        // asserting at once.
        host.until(() -> activity.trackInfoShowing);
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tagged", text(info, R.id.track_title));
        assertEquals("The Band", text(info, R.id.track_artist));
        assertEquals("First", text(info, R.id.track_album));
        assertEquals("1999", text(info, R.id.track_year));
        assertEquals("Has a tag", text(info, R.id.track_description));
        info.dismiss();
        host.until(() -> !activity.trackInfoShowing);

        choose(activity, 1);
        host.until(() -> activity.trackInfoShowing);
        info = ShadowDialog.getLatestDialog();
        assertEquals("Plain", text(info, R.id.track_title));
        // An untagged track shows empty strings for artist and year, not stale text from the
        // previous track.
        assertEquals("", text(info, R.id.track_artist));
        assertEquals("", text(info, R.id.track_year));
    }

    @Test
    public void aTrackWithNothingToFetchShowsItsTitleAndDescription() throws Exception {
        // An empty file URL opens the info dialog at once, with no fetch, so choose returns the
        // info dialog itself and the flag needs no polling.
        Audio309549 activity = start(new AudioItem("", "Intro", "Spoken intro", "mp3"));
        Dialog info = choose(activity, 0);
        assertTrue(activity.trackInfoShowing);
        assertEquals("Intro", text(info, R.id.track_title));
        assertEquals("Spoken intro", text(info, R.id.track_description));
        assertEquals("", text(info, R.id.track_album));
    }

    @Test
    public void aFailedFetchEndsInTheErrorToast() throws Exception {
        final Audio309549 activity = start(
                new AudioItem(server.serve("/missing.mp3", 404, "audio/mpeg", new byte[10], null),
                        "Missing", "", "mp3"),
                new AudioItem(server.serve("/portal.mp3", 200, "text/html",
                        "<html>Sign in</html>".getBytes("UTF-8"), null), "Portal", "", "mp3"));
        String error = host.app.getString(R.string.unable_to_get_track_info);

        Dialog progress = choose(activity, 0);
        host.until(() -> 1 == ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertTrue(progress instanceof ProgressDialog);
        assertNull(shadowOf(activity).getDialogById(3));
        // A plain HTTP error leaves lastBadHtml null; only the HTML page below sets it.
        assertNull(activity.lastBadHtml);

        choose(activity, 1);
        // The toast count adds up over the whole test, so the second failure waits for 2.
        host.until(() -> 2 == ShadowToast.shownToastCount());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals("<html>Sign in</html>", activity.lastBadHtml);
        assertFalse(activity.trackInfoShowing);
    }
}
