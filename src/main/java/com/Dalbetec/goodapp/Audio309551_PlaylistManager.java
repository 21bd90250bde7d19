/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time. It records progress as a status enum name in shared preferences, so other components
 * can query it through the static helpers, and reports outcomes as local broadcasts. A load reads
 * a file through a PlaylistLoader and rejects stale caches. An expand builds a new playlist from
 * the current one plus string-array resources named in the intent, and can then save it; a save
 * writes the current playlist. The static currentPlaylist carries the result between requests,
 * while cancel intents are caught in onStartCommand on the main thread so they reach work already
 * running.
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

public class Audio309551_PlaylistManager extends IntentService {

	/**
	 * Extra keys shared by request intents and result broadcasts.
	 */
	final static public String EXTRA_FILENAME = "com.Dalbetec.goodapp.PlaylistManager.extra.FILENAME";
	final static public String EXTRA_FILES_RES_ID = "com.Dalbetec.goodapp.PlaylistManager.extra.FILES_RES_ID";
	final static public String EXTRA_MAX_AGE_MILLISECS = "com.Dalbetec.goodapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static public String EXTRA_PLAYLIST_ID = "com.Dalbetec.goodapp.PlaylistManager.extra.PLAYLIST_ID";
	final static public String EXTRA_SAVE_AFTER_EXPANDING = "com.Dalbetec.goodapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static public String EXTRA_STATUS = "com.Dalbetec.goodapp.PlaylistManager.extra.STATUS";
	final static public String EXTRA_TITLES_RES_ID = "com.Dalbetec.goodapp.PlaylistManager.extra.TITLES_RES_ID";
	final static public String EXTRA_TRACK_TYPES_RES_ID = "com.Dalbetec.goodapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so it is
	 * volatile for visibility.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives the service instance: a later load, expand or save on a new instance
	 * still sees the same playlist.
	 */
	static private Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the value persisted by setStatus; error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audio309551_PlaylistManager() {
		super("Audio309551_PlaylistManager");
	}

	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Dalbetec.goodapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Creates an intent to load a given playlist.
	 * 
	 * @param context
	 *            the context to create the intent with
	 * @param filename
	 *            the filename to load
	 * @return the created intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio309551_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness test in loadPlaylist, which only checks when
		// maxCacheAge > 0; without this extra, onHandleIntent would apply its 24 hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from file.
	 * 
	 * @param filename
	 *            the filename of the playlist to load
	 * @param maxCacheAge
	 *            the maximum cache age (if the cache is older, the playlist is
	 *            treated as expired and not loaded)
	 * @return the playlist (or null, if it fails)
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist loadPlaylist(String filename, long maxCacheAge) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy can mark the running load cancelled.
		loader = new Playlist.PlaylistLoader();

		try {
			if (loader != null) {
				// Captured before the load, so cache age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing status here; the caller
				// then decides between a cancel error and a not-loaded broadcast.
				if (loader.isCancelled() || loader.hasError()) {
					return playlist;
				}
				long cacheAge = now - loader.timestamp;
				// Example: with maxCacheAge 86,400,000 (24 hours) and a timestamp 25 hours old,
				// cacheAge is 90,000,000, which exceeds the limit, so the playlist is STALE; a
				// timestamp in the future gives a negative age and is also stale.
				if (maxCacheAge > 0 && (cacheAge < 0 || cacheAge > maxCacheAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = contextWrapper.getSharedPreferences(
				"com.Dalbetec.goodapp.Audio309551.PlaylistManager", MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// Enum valueOf throws IllegalArgumentException if the stored name matches no constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the intent action prefix.
	 * 
	 * @return the intent action prefix
	 */
	static public String getActionPrefix() {
		return "com.Dalbetec.goodapp.Audio309551.PlaylistManager.";
	}

	/**
	 * Sets the the current playlist.
	 * 
	 * @param playlist
	 *            the playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a given playlist to file.
	 * 
	 * @param playlist
	 *            the playlist to save
	 * @param filename
	 *            where to save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null playlist, null or empty filename all end as ERROR_SAVING with an error broadcast
		// carrying no playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared loader field so a cancel or onDestroy can reach the save in
		// progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Same preferences file and "STATUS" key that readStatus reads.
		SharedPreferences settings = getSharedPreferences("com.Dalbetec.goodapp.Audio309551.PlaylistManager",
				MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call from another component right
				// after sees the new value; it blocks, which is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY_DEFAULT);
		// Carries the status at failure time, such as ERROR_SAVING or CANCELLED_EXPANDING, so
		// receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING
				|| s == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING
				|| s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled.
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is marked cancelled unless a save is underway, leaving an interrupted save
		// unflagged; the expander is cancelled only while pending or running.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 hours when the extra is absent.
			final long maxCacheAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 24 * 3600 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxCacheAge);
			// Checked after loading returns, so a cancel during the load yields CANCELLED_LOADING
			// and an error broadcast even if a playlist was read.
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					resultIntent.addCategory(CATEGORY_DEFAULT);
					// Set before broadcasting so receivers calling getCurrentPlaylist see the new
					// playlist.
					currentPlaylist = playlist;
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(resultIntent);
				}
				return;
			}
			// Reached for stale, not found, IO error or loader error; EXTRA_STATUS lets receivers
			// tell these apart.
			Intent resultIntent = new Intent();
			resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			resultIntent.addCategory(CATEGORY_DEFAULT);
			resultIntent.putExtra(EXTRA_STATUS, status.name());
			resultIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(resultIntent);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Read once into a local so the whole expansion works on one playlist.
			Playlist srcPlaylist = currentPlaylist;
			Resources resources;
			String srcPlaylistId = null;
			if (srcPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
				return;
			}
			srcPlaylistId = srcPlaylist.id;
			// Resource ids default to 0 when the intent omits them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String expandedFilename = intent
					.getStringExtra(EXTRA_FILENAME);
			// Saving needs the flag and a non-empty filename; a null filename passes this test and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(expandedFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			} else if (srcPlaylist != null) {
				resources = getResources();
				if (resources != null) {
					// The expanded playlist keeps the source playlist's id and name, and the lines
					// below copy its source, language, category and version.
					expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
					if (expander != null) {
						String[] filenames = resources
								.getStringArray(filesResId);
						String[] titles = resources
								.getStringArray(titlesResId);
						String[] descriptions = resources
								.getStringArray(descriptionsResId);
						String[] trackTypes = resources
								.getStringArray(trackTypesResId);
						expander.source = srcPlaylist.source;
						expander.language = srcPlaylist.language;
						expander.category = srcPlaylist.category;
						expander.version = srcPlaylist.version;
						// The four resource arrays are passed as parallel lists of filenames,
						// titles, descriptions and track types.
						playlist = expander.addTracks(filenames, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			// A cancel from onStartCommand during the build overrides the result.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if (playlist != null) {
				Intent resultIntent = new Intent();
				resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				resultIntent.addCategory(CATEGORY_DEFAULT);
				// The expanded playlist replaces the source as the current one before receivers
				// are told.
				currentPlaylist = playlist;
				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(resultIntent);
			}
			// Runs after the expanded broadcast, so receivers later get either a saved or an error
			// broadcast for the file.
			if (saveAfterExpanding) {
				savePlaylist(playlist, expandedFilename);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist srcPlaylist = currentPlaylist;
			final String expandedFilename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(srcPlaylist, expandedFilename);
			return;
		}
		// The real cancel work happens in onStartCommand; the queued copy arriving here does
		// nothing.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
		// handled here acts on current work instead of waiting in the queue; the intent is still
		// passed to super and later reaches onHandleIntent as a no-op.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
