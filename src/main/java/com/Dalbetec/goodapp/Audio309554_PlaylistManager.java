/*
 * Runs playlist loading, expanding and saving off the main thread, handling LOAD, EXPAND and SAVE
 * intents one at a time on the single worker thread of the IntentService. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static query methods can
 * read the last status from any context. Results go out as local broadcasts under the action
 * prefix. The static currentPlaylist is shared across instances: LOAD and EXPAND replace it on
 * success, while EXPAND and SAVE read it. CANCEL is caught in onStartCommand on the main thread,
 * so it can reach the loader or expander that the worker is running.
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

public class Audio309554_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class sets it back to false, so one CANCEL affects every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static so it outlives each service instance, which is destroyed once its queue drains;
     * EXPAND and SAVE depend on an earlier LOAD or EXPAND having set it.
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio309554_PlaylistManager() {
        super("Audio309554_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, unlike the one-day default
     * (86400000 ms) that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio309554_PlaylistManager.class);
        i.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME", filename);
        i.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns a playlist only when the loader neither cancelled nor reported an error and the
     * file's age is within bounds. The loader is kept in a field so onStartCommand and onDestroy
     * can cancel it mid-load. A cancel or error without an exception leaves the status at LOADING
     * and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist list = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the age is measured from when loading began, not from when
                // it finished.
                long nowMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMilliseconds = nowMilliseconds - loader.timestamp;
                    // With maxAge 86400000 and a timestamp two days old, age is 172800000, which
                    // is over the limit, giving STALE and null. A timestamp in the future gives a
                    // negative age and is also stale unless maxAge is 0 or less.
                    if (maxAgeMillis <= 0
                            || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillis)) {
                        list = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(list);
                        return list;
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return list;
    }

    /**
     * Defaults to UNKNOWN when no status has been stored. The preferences name is the action
     * prefix without its trailing character, "com.Dalbetec.goodapp.Audio309554.PlaylistManager",
     * matching setStatus. Enum valueOf throws if the stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        String prefs_name = getActionPrefix().substring(0,
                getActionPrefix().length() - 1  /* assumes "." */ );
        SharedPreferences settings = contextWrapper.getSharedPreferences(prefs_name, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {

        return "com.Dalbetec.goodapp.Audio309554.PlaylistManager.";

    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }




    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING before any I/O. On
     * success the PLAYLIST_SAVED broadcast carries the filename; an IOException gives ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) { return; }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent playlistSavedIntent = new Intent();
            playlistSavedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistSavedIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME", filename);
            localBroadcastManager.sendBroadcast(playlistSavedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Uses commit rather than apply, so the write is synchronous and a later getStatus sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        String prefs_name = getActionPrefix().substring(0,
                getActionPrefix().length() - 1  /* assumes "." */ );
        SharedPreferences settings = getSharedPreferences(prefs_name, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String cachedPlaylistId) {
        Intent errorMessageIntent = new Intent();
        errorMessageIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorMessageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorMessageIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "STATUS", status.name());
        if (filename != null) {
            errorMessageIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME", filename);
        }
        if (cachedPlaylistId != null) {
            errorMessageIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "PLAYLIST_ID", cachedPlaylistId);
        }
        localBroadcastManager.sendBroadcast(errorMessageIntent);
    }


    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /**
     * All three helpers read the persisted status, which may have been written by an earlier
     * service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path broadcasts through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {

        // The loader is left alone while SAVING so that a save in progress is not marked
        // cancelled; a pending or running expander is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME");
                // Falls back to one day when the intent gives no max age; createLoadIntent always
                // passes 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.Dalbetec.goodapp.PlaylistManager.extra." + "MAX_AGE_MILLISECS",
                        86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loadPlaylist returns, so a cancel that arrived during the load
                    // reports CANCELLED_LOADING even if a playlist was built.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME", filename);
                            playlistLoadedIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel; the status
                        // extra tells receivers why, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "STATUS", status.name());
                        notLoadedIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME", filename);
                        localBroadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist cachedPlaylist =
                        currentPlaylist;
                String cachedPlaylistId = null;
                Playlist playlist = null;
                if ((cachedPlaylist != null)) {
                    cachedPlaylistId = cachedPlaylist.id;
                    // All four resource ids default to 0, which getStringArray cannot resolve, so
                    // callers of EXPAND must supply each array id.
                    final int filesResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.Dalbetec.goodapp.PlaylistManager.extra." + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag. A missing
                    // filename (null) still passes this test and then ends in ERROR_SAVING inside
                    // savePlaylist.
                    final boolean isSaveAfterExpandingOn = !"".equals(saveFilename)
                            && intent.getBooleanExtra("com.Dalbetec.goodapp.PlaylistManager.extra." +
                            "SAVE_AFTER_EXPANDING", false);
                    // Lets a CANCEL that arrived before this intent was handled stop the work
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachedPlaylist.id);
                        return;
                    }
                    else if (cachedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so a CANCEL arriving during addTracks can call
                            // cancel on it; the new playlist keeps the cached playlist's id, name
                            // and metadata.
                            expander = new Playlist.PlaylistExpander(cachedPlaylist.id, cachedPlaylist.name);
                            if (expander != null) {
                                String[] filesArray = res.getStringArray(filesResId);
                                String[] titlesArray = res.getStringArray(titlesResId);
                                String[] descriptionsArray = res.getStringArray(descriptionsResId);
                                String[] trackTypesArray = res.getStringArray(trackTypesResId);
                                expander.description = cachedPlaylist.description;
                                expander.category = cachedPlaylist.category;
                                expander.author = cachedPlaylist.author;
                                expander.artwork = cachedPlaylist.artwork;
                                playlist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel during the build takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, cachedPlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "PLAYLIST_ID", playlist.id);
                            localBroadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (isSaveAfterExpandingOn) {
                            // Saves the expanded playlist, which is now also currentPlaylist.
                            savePlaylist(playlist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, cachedPlaylistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand, so the id extra is
                    // left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, cachedPlaylistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String saveFilename = intent.getStringExtra("com.Dalbetec.goodapp.PlaylistManager.extra." + "FILENAME");
                // Saves whatever playlist the last LOAD or EXPAND stored; if none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, saveFilename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, before the intent is queued, so it can flag the loader and
        // expander the worker is using. The CANCEL intent is still passed to super and queued,
        // where onHandleIntent ignores it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
