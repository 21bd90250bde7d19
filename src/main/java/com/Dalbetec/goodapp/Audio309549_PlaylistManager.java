/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with tracks from string-array resources, and saving it, with each outcome sent
 * as a local broadcast. A successful load or expand stores the playlist in the static
 * loadedPlaylist, which expand and save then read, so a load must succeed before either has
 * anything to work on. Every step writes its PlaylistStatus name to private shared preferences,
 * where the static getStatus helpers read it from other components. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the current loader and expander so the worker
 * sees them.
 */
package com.Dalbetec.goodapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309549_PlaylistManager extends IntentService {

    /**
     * Incoming actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead,
     * since queued intents reach onHandleIntent only after the current one finishes.
     */
    public static final String LOAD_PLAYLIST_ACTION = "com.Dalbetec."
            + "goodapp.Audio309549.PlaylistManager.action.LOAD";
    public static final String EXPAND_PLAYLIST_ACTION = "com.Dalbetec."
            + "goodapp.Audio309549.PlaylistManager.action.EXPAND";
    public static final String SAVE_PLAYLIST_ACTION = "com.Dalbetec.goodapp"
            + ".Audio309549.PlaylistManager.action.SAVE";
    public static final String CANCEL_PLAYLIST_ACTION = "com.Dalbetec"
            + ".goodapp.Audio309549.PlaylistManager.action.CANCEL";
    /**
     * Outgoing actions sent through LocalBroadcastManager with CATEGORY_DEFAULT; the not-loaded
     * and error broadcasts also carry the status name under STATUS_EXTRA.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.Dalbetec"
            + ".goodapp.Audio309549.PlaylistManager.broadcast."
            + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.Dalbetec"
            + ".goodapp.Audio309549.PlaylistManager.broadcast."
            + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.Dalbetec"
            + ".goodapp.Audio309549.PlaylistManager.broadcast."
            + "PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.Dalbetec"
            + ".goodapp.Audio309549.PlaylistManager.broadcast."
            + "PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST = "com.Dalbetec"
            + ".goodapp.Audio309549.PlaylistManager.broadcast.ERROR";
    /**
     * The filename and playlist id extras are read from incoming intents and also attached to
     * outgoing broadcasts.
     */
    static final String FILENAME_EXTRA = "com.Dalbetec.goodapp"
            + ".PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MS_EXTRA = "com.Dalbetec.goodapp"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_ID_EXTRA = "com.Dalbetec"
            + ".goodapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays an expand intent supplies; each reads as 0 when
     * absent.
     */
    public static final String FILES_RES_ID_EXTRA = "com.Dalbetec"
            + ".goodapp.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA = "com.Dalbetec.goodapp"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA = "com.Dalbetec"
            + ".goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA = "com.Dalbetec"
            + ".goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = "com.Dalbetec"
            + ".goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS_EXTRA = "com.Dalbetec.goodapp"
            + ".PlaylistManager.extra.STATUS";
    /**
     * Preferences file where setStatus stores the status name under STATUS_PREF and getStatus
     * reads it back.
     */
    private static final String PREFS_NAME = "com.Dalbetec.goodapp"
            + ".Audio309549.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives a single service instance and is shared with callers of the
     * static accessors; replaced on each successful load or expand.
     */
    private static Playlist                       loadedPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader      loader;
    private volatile Playlist.PlaylistExpander     builder;
    /**
     * Set by a cancel intent on the main thread and checked by onHandleIntent on the worker
     * thread.
     */
    private volatile boolean                      cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus               status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a load intent with a max age of 0, which makes loadPlaylist accept a playlist of any
     * age, unlike the one-day default used when the extra is absent.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, ctx,
                Audio309549_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MS_EXTRA, 0L);
        return intent;
    }

    public static String getPrefsName() {
        return Audio309549_PlaylistManager.PREFS_NAME + ".";

    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the persisted status, returning UNKNOWN when nothing is stored; setStatus stores enum
     * names, so valueOf maps them back to constants.
     */
    static PlaylistStatus getStatus(ContextWrapper src) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = src.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS_PREF)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Checks on the persisted status that other components can call without reaching into this
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper src) {
        PlaylistStatus status = getStatus(src);
        return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isSavingOrExpanding(ContextWrapper src) {
        PlaylistStatus status = getStatus(src);
        return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
    }

    static boolean isExpanding(ContextWrapper src) {
        return PlaylistStatus.EXPANDING == getStatus(src);
    }

    /**
     * Loads filename through a new PlaylistLoader and returns the playlist, or null when the file
     * is missing, unreadable or stale, or the loader reports cancellation or an error; in those
     * last two cases no status is set here.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before loading, so age is measured against the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasError())) {
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 and a file stamped two days earlier, age is 172800000,
                    // above maxAge, so the status is STALE and no playlist is created; a future
                    // timestamp (negative age) is stale too, and maxAge 0 accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist before onHandleIntent stores it
                        // and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e1) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename; a null playlist or a null or empty filename gives ERROR_SAVING
     * and an error broadcast without writing, and success gives SAVED plus a saved broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the loader field so onStartCommand can mark it cancelled; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory status and persists its name; commit writes synchronously, so the
     * value is stored before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor edit = prefs.edit();
            if (null != edit) {
                edit.putString(STATUS_PREF, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the error broadcast with the current status name, so callers set the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (null != filename) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (null != playlistId) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    public Audio309549_PlaylistManager() {
        super("Audio309549_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast from onHandleIntent and savePlaylist goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel reaches the loader
     * and expander of the request in progress before the service stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if (CANCEL_PLAYLIST_ACTION.equals(intent.getAction())) {
                cancelled = true;
                if (null != loader) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != builder) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader still loading or saving is marked cancelled unless the status is SAVING, and a
     * pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (PlaylistStatus.SAVING != status && null != loader
                && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != builder
                && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Without the extra, playlists older than one day (86400000 ms) are treated as
                // stale.
                long maxAge = intent.getLongExtra(MAX_AGE_MS_EXTRA,
                        86400000L);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // through the error broadcast even if a playlist came back.
                    if (cancelled
                            || ((loader != null && loader.isCancelled()) || (builder != null && builder
                                    .isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        if (null != playlist) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            loadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLoadedPlaylist
                            // find it.
                            loadedPlaylist = playlist;

                            loadedIntent.putExtra(FILENAME_EXTRA, filename);
                            loadedIntent.putExtra(PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // No playlist: the status tells receivers why, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported an error
                        // without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
                        notLoadedIntent.putExtra(FILENAME_EXTRA, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field of the same name, which is why the static is
                // later written through the class name.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (null != loadedPlaylist) {
                    String playlistId = loadedPlaylist.id;
                    int filesResId = intent
                            .getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(
                            TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // Saving needs a non-empty filename and SAVE_AFTER_EXPANDING true; a null
                    // filename passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean save = !"".equals(filename)
                                    && intent.getBooleanExtra(
                                            SAVE_AFTER_EXPANDING_EXTRA, false);
                    // A cancel that arrived before this point skips building and reports the
                    // loaded playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (null != loadedPlaylist) {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander starts from the loaded playlist's id and name and
                            // copies its description, language, category and version before the
                            // tracks from the four resource arrays are added.
                            builder = new Playlist.PlaylistExpander(
                                    loadedPlaylist.id,
                                    loadedPlaylist.name);
                            if (null != builder) {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                builder.description = loadedPlaylist.description;
                                builder.language = loadedPlaylist.language;
                                builder.category = loadedPlaylist.category;
                                builder.version = loadedPlaylist.version;
                                playlist = builder.addTracks(
                                        files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over a built playlist; otherwise a
                    // built playlist is EXPANDED and a null one is ERROR_EXPANDING.
                    if (null != builder && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist so later save and expand requests act
                            // on the expanded one.
                            Audio309549_PlaylistManager.loadedPlaylist = playlist;
                            expandedIntent.putExtra(
                                    PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving runs after the expanded broadcast, so the persisted status moves
                        // on from EXPANDED to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand and no id to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever is currently in loadedPlaylist; with none loaded, savePlaylist
                // records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(FILENAME_EXTRA);

                savePlaylist(Audio309549_PlaylistManager
                        .getLoadedPlaylist(), filename);
            } else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                // NOTE: handled in onStartCommand() which is also invoked
            }
        }
    }
}
