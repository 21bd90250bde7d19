/*
 * Runs playlist loading, expansion and saving on the service's worker thread, and reports each
 * outcome through local broadcasts and a status value kept in SharedPreferences. onHandleIntent
 * dispatches on the action suffix. LOAD reads a file through PlaylistLoader and checks its age.
 * EXPAND rebuilds the cached playlist with tracks from four string-array resources and can save it
 * afterwards. SAVE writes the cached playlist to a file. The newest playlist is held in a static
 * cache that callers share, and static helpers read the persisted status so other components can
 * query it. CANCEL is handled in onStartCommand, which sets volatile flags and cancels the active
 * loader or expander; the worker checks these after each step.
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

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Audio309552_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers of the static accessors. It is set after a successful
   * load or expand, and EXPAND and SAVE read it.
   */
  private static Playlist cachedPlaylist;
  /**
   * Replaced on each load or save. onStartCommand and onDestroy can set its state to CANCELLED
   * from outside the worker thread, which is why it is volatile.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL request in onStartCommand; the LOAD and EXPAND paths check it.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the value stored under "STATUS" in SharedPreferences. The error and not-loaded
   * broadcasts send its name as the reason.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio309552_PlaylistManager()
  {
    super("Audio309552_PlaylistManager");
  }

  /**
   * A MAX_AGE of 0 means loadPlaylist skips the age test, so a file loaded through this intent is
   * accepted however old it is.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    final Intent playlistIntent = new Intent(
      getActionPrefix()+"action.LOAD",
      null,
      context,
      Audio309552_PlaylistManager.class);
    playlistIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME", fileName);
    playlistIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return playlistIntent;
  }

  /**
   * Returns a playlist only when the file is read without cancellation or error and is fresh
   * enough. Otherwise it returns null and sets status to STALE, NOT_FOUND or ERROR_LOADING, or
   * leaves it unchanged.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();
    if(playlistStore != null)
    {
      try
      {
        long nowTimeMillis = System.currentTimeMillis();
        playlistStore.load(this, fileName);
        // A cancelled loader or one with an error is not read, and status stays as it was.
        if(!playlistStore.isCancelled() && !playlistStore.hasError())
        {
          long ageMillis = nowTimeMillis - playlistStore.timestamp;
          // For example, with maxAge 60000 and a file saved 90000 ms ago, the result is STALE. A
          // negative age, meaning a timestamp later than now, also counts as stale when maxAge is
          // above zero.
          if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis))
          {
            playlist = playlistStore.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist in the
            // cache and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch(FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException ioe)
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        ioe.printStackTrace();
      }
    }
    return playlist;
  }

  /**
   * Reads the persisted status so that any Activity or Service can query it without binding. The
   * stored names come only from setStatus, so valueOf matches an enum constant.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper fromContext)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = fromContext.getSharedPreferences(
      "com.Dalbetec.goodapp.Audio309552.PlaylistManager", Context.MODE_PRIVATE);
    if(settings != null)
    {
      if(settings.contains("STATUS"))
      {
        status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Every action and broadcast name is this prefix plus a suffix, for example the prefix plus
   * "action.LOAD".
   */
  public static String getActionPrefix()
  {
    return "com.Dalbetec.goodapp.Audio309552.PlaylistManager.";
  }

  static void setCachedPlaylist(Playlist playlist)
  {
    cachedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name skips straight to ERROR_SAVING. A successful save
   * returns early after the PLAYLIST_SAVED broadcast. An IOException falls through to the same
   * error path.
   */
  private void savePlaylist(Playlist playlist, String playlistFile)
  {
    if(playlist != null && playlistFile != null && !"".equals(playlistFile))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if(playlistStore == null)
      {
        return;
      }
      try
      {
        playlistStore.save(this, playlistFile);
        setStatus(PlaylistStatus.SAVED);
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME", playlistFile);
        broadcaster.sendBroadcast(broadcastIntent);
        return;
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFile, null);
  }

  /**
   * commit writes synchronously, so a getStoredStatus call made after this returns sees the new
   * value. Blocking is acceptable here because callers run on the worker thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences settings = getSharedPreferences(
      "com.Dalbetec.goodapp.Audio309552.PlaylistManager", MODE_PRIVATE);
    if(settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if(editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra tells receivers which operation failed and why. The file name and playlist ID
   * are added only when they are non-null.
   */
  private void broadcastError(String filePath, String playlistID)
  {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix()+"broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.STATUS", status.name());
    if(filePath != null)
    {
      broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME", filePath);
    }
    if(playlistID != null)
    {
      broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }

  static Playlist getCachedPlaylist()
  {
    return cachedPlaylist;
  }

  /**
   * Returns true while an expansion is running, or after one was interrupted before its status
   * moved on.
   */
  static boolean isExpanding(ContextWrapper fromContext)
  {
    PlaylistStatus status = getStoredStatus(fromContext);
    return PlaylistStatus.EXPANDING == status;
  }

  static boolean isLoadingOrExpanding(ContextWrapper fromContext)
  {
    PlaylistStatus status = getStoredStatus(fromContext);
    return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
  }

  static boolean isSavingOrExpanding(ContextWrapper fromContext)
  {
    PlaylistStatus status = getStoredStatus(fromContext);
    return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled; every broadcast in the worker methods goes through it.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // If saving a playlist, don't cancel it; otherwise stop loading it.
    if(status != PlaylistStatus.SAVING)
    {
      if(playlistStore != null)
      {
        // Marking the loader CANCELLED makes a load in progress report CANCELLED_LOADING from
        // onHandleIntent.
        if(playlistStore.isLoading() || playlistStore.isSaving())
        {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    // Stop expanding the current playlist (if any):
    if(playlistExpander != null)
    {
      if(playlistExpander.isRunning() || playlistExpander.isPending())
      {
        playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   *
   * @param intent The value passed to {@link
   * Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ((getActionPrefix()+"action.LOAD").equals(action))
      {
        // Persisting LOADING first lets isLoadingOrExpanding report true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        final String filePath = intent.getStringExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME");
        // Defaults to one day in milliseconds
        final long maxAgeMillis = intent.getLongExtra("com.Dalbetec.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // A missing or empty file name fails at once with ERROR_LOADING, and no loader is created.
        if(filePath == null || "".equals(filePath))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filePath, null);
          return;
        }
        final Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
        // A CANCEL can arrive during the load, so any cancellation flag overrides a loaded result.
        // The playlist is then discarded and the cache is left unchanged.
        if(cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
          (playlistExpander != null && playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filePath, null);
          return;
        }
        if(playlist != null)
        {
          if(playlist != null)
          {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The cache is updated before the broadcast, so receivers that call getCachedPlaylist
            // get the new playlist.
            cachedPlaylist = playlist;
            broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME", filePath);
            broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
          }
          return;
        }
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the loader
        // has an error and nothing was read.
        broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME", filePath);
        broadcaster.sendBroadcast(broadcastIntent);
      }
      else if ((getActionPrefix()+"action.EXPAND").equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The cache is read once; the rest of the expansion uses this reference and its ID.
        Playlist oldPlaylist = cachedPlaylist;
        if(oldPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String oldPlaylistID = oldPlaylist.id;
        final int filesResId;
        final int titlesResId;
        final int descriptionsResId;
        final int trackTypesResId;
        final String filePath;
        final boolean saveAfter;
        boolean expanded = false;
        // All four IDs must name string-array resources; the extras default to 0 when absent.
        filesResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILES_RES_ID", 0);
        titlesResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra.TITLES_RES_ID", 0);
        descriptionsResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        trackTypesResId = intent.getIntExtra("com.Dalbetec.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        filePath = intent.getStringExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME");
        // saveAfter is false when the extra is absent or the file name is empty. A null file name
        // still passes this test, and savePlaylist then reports ERROR_SAVING.
        saveAfter = !"".equals(filePath) && intent.getBooleanExtra("com.Dalbetec.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        if(cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylist.id);
          return;
        }
        else if(oldPlaylist != null)
        {
          Resources res = getResources();
          if(res != null)
          {
            // The expander keeps the old playlist's ID, name, description, author and version.
            // build returns the playlist with the four resource arrays' tracks added.
            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
            if(playlistExpander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              playlistExpander.name = oldPlaylist.name;
              playlistExpander.description = oldPlaylist.description;
              playlistExpander.author = oldPlaylist.author;
              playlistExpander.version = oldPlaylist.version;
              playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              playlist = null;
            }
          }
        }
        else
        {
          playlist = null;
        }
        // A cancel issued during addTracks or build overrides whatever was built.
        if(playlistExpander != null && playlistExpander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistID);
          return;
        }
        if(playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistID);
        }
        else
        {
          // If saveAfter holds, savePlaylist later moves the status on to SAVING and then to SAVED
          // or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if(playlist != null)
          {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            cachedPlaylist = playlist;
            broadcastIntent.putExtra("com.Dalbetec.goodapp.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
            expanded = true;
          }
          if(expanded && saveAfter)
          {
            savePlaylist(playlist, filePath);
          }
        }
      }
      else if ((getActionPrefix()+"action.SAVE").equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        final String filePath = intent.getStringExtra("com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME");
        // A null cache or a bad file name makes savePlaylist report ERROR_SAVING.
        savePlaylist(cachedPlaylist, filePath);
      }
      else if ((getActionPrefix()+"action.CANCEL").equals(action))
      {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead of
   * waiting behind queued work. stopSelf leads to onDestroy, which cancels anything still active.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      final String action = intent.getAction();
      if((getActionPrefix()+"action.CANCEL").equals(action))
      {
        cancelled = true;
        if(playlistStore != null)
        {
          playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if(playlistExpander != null)
        {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
    // thread.
    return super.onStartCommand(intent, flags, startId);
  }
}
