/*
 * Shows the playlist's track titles in a list and, when one is tapped, that track's details in a
 * dialog. onCreate registers playlistReceiver for the playlist manager's broadcasts and only then
 * starts a load of PLAYLIST_FILENAME. A loaded or expanded playlist refills the list, and a
 * missing one makes expandBasePlaylist build the playlist from resource arrays. A tap shows
 * progress dialog 3, then either shows the item at once (no file) or fetches its metadata. After
 * that, the helper classes that take this activity fill the trackInfo fields, remove dialog 3 and
 * show dialog 2, and those fields are what updateTrackInfoDialog and onCreateDialog read.
 */
package com.Dalbetec.goodapp;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the tracks of the app's playlist. Choosing one shows dialog 3 while the track's tag is
 * fetched, then its info in dialog 2.
 */
public class Audio309549 extends Activity {

    /**
     * One name is used both to load the playlist at start and to save an expanded one, so a saved
     * expansion is what the next load finds.
     */
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Text for dialog 2: resetTrackInfo sets it to "", and the track-info helpers set it before
     * dialog 2 is shown.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * True from just before dialog 2 is shown until that same dialog is dismissed.
     */
    boolean trackInfoShowing;
    /** The last page that came instead of a track. */
    String lastBadHtml;

    /**
     * Holds the titles in playlist order, so a list position is also an index into the loaded
     * playlist's tracks.
     */
    private ArrayAdapter<String> trackTitles;
    private Dialog trackInfoDialog;

    /**
     * Lists the tracks once the playlist is loaded or expanded; when none is saved yet, expands
     * the base playlist from the app's resources and saves it.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_NOT_LOADED means no saved playlist was read, so the base one is built; the
            // loaded and expanded broadcasts both take the else branch.
            if (Audio309549_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST.equals(intent.getAction())) {
                expandBasePlaylist();
            } else {
                // Cleared first so that each broadcast replaces the titles rather than adding to
                // them.
                trackTitles.clear();
                for (AudioItem item : Audio309549_PlaylistManager.getLoadedPlaylist().tracks) {
                    trackTitles.add(item.title);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        trackTitles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView tracks = (ListView) findViewById(R.id.tracks);
        tracks.setAdapter(trackTitles);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on the list and the loaded playlist holding the same tracks in the same
                // order.
                showTrackInfo(Audio309549_PlaylistManager.getLoadedPlaylist().tracks.get(position));
            }
        });
        // An intent's categories must all be in the filter, so adding CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        IntentFilter filter = new IntentFilter(
                Audio309549_PlaylistManager.PLAYLIST_LOADED_BROADCAST);
        filter.addAction(Audio309549_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST);
        filter.addAction(Audio309549_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the load's result cannot arrive while there is
        // no receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio309549_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // LocalBroadcastManager keeps the receiver, and through it this activity, until it is
        // unregistered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    private void expandBasePlaylist() {
        // A new Playlist named PLAYLIST_FILENAME, with the app name, is set as loaded before the
        // expand request goes out.
        Audio309549_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        Intent intent = new Intent(Audio309549_PlaylistManager.EXPAND_PLAYLIST_ACTION, null, this,
                Audio309549_PlaylistManager.class);
        // The arrays track_files, track_titles, track_descriptions and track_types are passed as
        // resource ids, not contents; SAVE_AFTER_EXPANDING with FILENAME asks for the result to be
        // kept under PLAYLIST_FILENAME.
        intent.putExtra(Audio309549_PlaylistManager.FILES_RES_ID_EXTRA, R.array.track_files);
        intent.putExtra(Audio309549_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.track_titles);
        intent.putExtra(Audio309549_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA,
                R.array.track_descriptions);
        intent.putExtra(Audio309549_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.track_types);
        intent.putExtra(Audio309549_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, true);
        intent.putExtra(Audio309549_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is shown on both paths, and whichever helper runs next removes it.
        showDialog(3);
        // A null or empty file leaves nothing to fetch, so the item is shown at once;
        // runOnUiThread runs at once when called on the UI thread, as from onItemClick.
        if (null == item.file || item.file.isEmpty()) {
            runOnUiThread(new ShowTrackInfoRunnable(this, item));
        } else {
            new TrackMetadataLoader(new TrackLoadListener(this, item)).execute(item.file);
        }
    }

    /**
     * Shows the item's info from its metadata, or the error when there is none.
     */
    void onTrackMetadataLoaded(AudioItem item, TrackMetadata metadata) {
        if (null == metadata) {
            runOnUiThread(new TrackInfoErrorRunnable(this));
        } else {
            // Metadata without a tag still reaches the callback, as a null TrackInfo, which leaves
            // artist, album and year empty.
            new TrackInfoReadyCallback(this, item).onTrackInfoReady(null == metadata.tag ? null
                    : new TrackInfo(metadata.tag.getArtist(), metadata.tag.getAlbum(),
                            metadata.tag.getYear()));
        }
    }

    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoShowing = false;
    }

    /**
     * Drops the dialog 2 made before, so that showDialog(2) makes it anew from the fields.
     */
    void prepareTrackInfoDialog() {
        // removeDialog makes the activity forget dialog 2, so the next showDialog(2) calls
        // onCreateDialog again with the current fields; clearing trackInfoDialog makes
        // updateTrackInfoDialog do nothing until then.
        removeDialog(2);
        trackInfoDialog = null;
    }

    /**
     * Shows the fields in dialog 2, once it is made.
     */
    void updateTrackInfoDialog() {
        // trackInfoDialog is null between prepareTrackInfoDialog and the next onCreateDialog(2);
        // trackInfoShoutcast is never shown here.
        if (null != trackInfoDialog) {
            ((TextView) trackInfoDialog.findViewById(R.id.track_title)).setText(trackInfoTitle);
            ((TextView) trackInfoDialog.findViewById(R.id.track_artist)).setText(trackInfoArtist);
            ((TextView) trackInfoDialog.findViewById(R.id.track_album)).setText(trackInfoAlbum);
            ((TextView) trackInfoDialog.findViewById(R.id.track_year)).setText(trackInfoYear);
            ((TextView) trackInfoDialog.findViewById(R.id.track_description))
                    .setText(trackInfoDescription);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (3 == id) {
            // Dialog 3 carries only a message; the helpers close it with removeDialog(3).
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (2 == id) {
            trackInfoDialog = new Dialog(this);
            // The content is set before updateTrackInfoDialog, so its findViewById calls find the
            // text views.
            trackInfoDialog.setContentView(R.layout.track_info);
            trackInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // A dialog that prepareTrackInfoDialog dropped no longer tells.
                    if (dialog == trackInfoDialog) {
                        trackInfoShowing = false;
                    }
                }
            });
            updateTrackInfoDialog();
            return trackInfoDialog;
        }
        // Any other id goes to Activity's default, which returns null.
        return super.onCreateDialog(id);
    }
}
