package com.Dalbetec.goodapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service class to download and cache files.
 * 
 * Can save and load the cache from disk.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

	private long lastSaveTime;
	private long lastModifiedTime;	// What was the last time any cache entry was modified?
	
	/**
	 * A map of filename to cacheMap
	 */
	private static Map<String, AudioCacheMap> cacheRegistry; 		// Any static cache (and the filename it came from) is stored here

	private String currentFile = "";
	private String savingFile;
	private String loadingFile;
	private String pendingLoadFile = "";
	
	LocalBroadcastManager broadcastManager;
	
	private int activeDownloads;
	private NotificationManager notificationManager;		// Used during fetching
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private Set<String> pendingUrls;	// Download URLs that have been queued or have started
	
	private AudioCacheControl.StatusListener listener;
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.AUDIO_CACHE_FILENAME");
			
			// Shadows the currentFile field. This is true only when the broadcast names the cache
			// file this service has active, and a missing file name counts as false.
			boolean currentFile = filename != null ? 
					filename.equals(AudioCacheService.this.currentFile) : false;

			/*
			 * Only downloads for the current cache file or for items in the cache are handled.
			 */

			if ("com.Dalbetec.goodapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");
				if (fromUri!=null && fromUri.length()>0 && (currentFile || 
						cache.hasItem(fromUri))) {

					String toPath = intent.getStringExtra("com.Dalbetec.goodapp.extra.TO_PATH");
					cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// Track it as a pending download
					addPending(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			
			if ("com.Dalbetec.goodapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");
				boolean decrementCount = false;
				if (fromUri!=null && fromUri.length()>0) {
					
					if (currentFile || cache.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.Dalbetec.goodapp.extra.TO_PATH");
						cache.setDownloaded(fromUri, true);
						cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						
						
						// It's downloaded - do the autoplay Intent if it's specified.
						boolean auto = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.AUTOPLAY", false);
						if (auto) {
							PendingIntent autoIntent = intent.getParcelableExtra("com.Dalbetec.goodapp.extra.AUTOPLAY_INTENT");
							if (autoIntent!=null) {
								try {
									autoIntent.send();
								}
								catch( PendingIntent.CanceledException cex) {
									// Do nothing
								}
							}
						}
						/*
						 * If we're downloading it for any reason (prefetching or playing now etc)
						 * count it as a pending download.
						 */
						if (currentFile || isPending(fromUri)) {
							decrementCount = true;
						}
						
						// pendingUrls is set back to null when it empties. addPending and
						// isPending treat null as empty, so every removal site must check for
						// null.
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (decrementCount) {
							activeDownloads --;
							// The count must balance the increments in download(). It is clamped
							// at zero, and the cache is persisted before the foreground
							// notification is removed.
							if (activeDownloads <=0) {
								// No more active downloads - leave the foreground state
								activeDownloads = 0;		// No need to be less than zero
								persistIfChanged();
								stopForeground(true);
								
							}
						}
					}
					
					// Not the current cache file - hand it over to the AudioCacheUpdater
					if (!currentFile) {
						
						String toPath = intent.getStringExtra("com.Dalbetec.goodapp.extra.TO_PATH");
						if (filename != null && filename.length()>0 && fromUri!= null && fromUri.length()>0 &&
								toPath != null && toPath.length()>0) {
							/*
							 * Pass it on to the AudioCacheUpdater service to update that cache file.
							 */
							Intent getIntent = new Intent("com.Dalbetec.goodapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// Add the original FileDownloader intent's extras (such as autoplay stuff)
							if (intent!= null) {
								// The FileDownloader extras (for example autoplay) are copied
								// first, so the three AudioCache extras written below replace any
								// extras with the same key.
								getIntent.putExtras(intent.getExtras());
							}
							// Add the AudioCache specific ones
							getIntent.putExtra("com.Dalbetec.goodapp.extra.AUDIO_CACHE_FILENAME", filename);
							getIntent.putExtra("com.Dalbetec.goodapp.extra.KEY", fromUri);
							getIntent.putExtra("com.Dalbetec.goodapp.extra.PATH", toPath);
							// An item of the active cache was autoplayed above already.
							if (cache.hasItem(fromUri)) {
								getIntent.removeExtra("com.Dalbetec.goodapp.extra.AUTOPLAY");
							}
							// On Android O and later a service started this way must call
							// startForeground soon after starting, or the system stops it.
							ContextCompat.startForegroundService(AudioCacheService.this, getIntent);
						}
					}
				}
			}
			
			if ("com.Dalbetec.goodapp.FileDownloader.broadcast.PROGRESS".equals(action)) {			
				String fromUri = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 && (currentFile || 
						cache.hasItem(fromUri))) {
					long progressBytes;
					long contentLengthBytes;
					
					contentLengthBytes = intent.getLongExtra("com.Dalbetec.goodapp.extra.TOTAL_BYTES", 0);
					progressBytes = intent.getLongExtra("com.Dalbetec.goodapp.extra.PROGRESS_BYTES", 0);
					String toPath = intent.getStringExtra("com.Dalbetec.goodapp.extra.TO_PATH");
					if (toPath == null) {
						toPath = "";
					}
					else {
						// Only the last path segment is shown in the notification.
						toPath = makeShortFileName(toPath);
					}

					Notification notification = getNotificationBuilder()
							.setContentText(toPath)
							.setProgress((int) contentLengthBytes, (int) progressBytes, false)
							.build();

					// Uses the same id as startForeground, so progress updates replace the
					// foreground notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				
			}
			
			
			if ("com.Dalbetec.goodapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 && (currentFile || 
						cache.hasItem(fromUri))) {
					
					cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
					boolean decrementCount;
					/*
					 * If we're downloading it for any reason (prefetching or playing now etc)
					 * count it as a pending download.
					 */
					if (currentFile || isPending(fromUri)) {
						decrementCount = true;
					}
					else {
						decrementCount = false;
					}
					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if (decrementCount) {
						activeDownloads --;
						if (activeDownloads <=0) {
							// No more active downloads - leave the foreground state
							activeDownloads = 0;		// No need to be less than zero
							persistIfChanged();
							stopForeground(true);
						}
					}
				} 
			}
			
			if ("com.Dalbetec.goodapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");

				if (fromUri!=null && fromUri.length()>0 && (currentFile || 
						cache.hasItem(fromUri))) {

					cache.setState(fromUri, CacheItem.CacheState.ERROR);

					String errorMessage = intent.getStringExtra("com.Dalbetec.goodapp.extra.ERROR_MESSAGE");
					if (errorMessage!=null && errorMessage.length()>0) {
						// We pass on the FileDownloader's error info.
						broadcastError(errorMessage);
					}
					else {
						broadcastError();
					}

					boolean decrementCount;
					/*
					 * If we're downloading it for any reason (prefetching or playing now etc)
					 * count it as a pending download.
					 */
					if (currentFile || isPending(fromUri)) {
						decrementCount = true;
					}
					else {
						decrementCount = false;
					}

					if (pendingUrls != null) {
						pendingUrls.remove(fromUri);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}				
					if (decrementCount) {
						activeDownloads --;
						if (activeDownloads <=0) {
							// No more active downloads - leave the foreground state
							activeDownloads = 0;		// No need to be less than zero
							persistIfChanged();
							stopForeground(true);
						}
					}

				}
			}
		}
		
	}
	
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// AudioCacheSaver.broadcast.SAVED, AudioCacheSaver.broadcast.CANCELLED, AudioCacheSaver.broadcast.ERROR
			if ("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				// Only the result for the file this service asked to save is handled. A result for
				// any other name is ignored and cannot clear savingFile.
				if (filename != null && filename.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					broadcastSaved(filename);
					// Clearing savingFile lets startSaver save this file again.
					savingFile = "";
					// Start any pending load
					if (pendingLoadFile != null && pendingLoadFile.length()>0) {
						// A load waiting in pendingLoadFile starts only once the save has ended,
						// whether it was saved, cancelled or failed.
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
				return;
			}
			if ("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					// Start any pending load
					if (pendingLoadFile != null && pendingLoadFile.length()>0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
				return;
			}
			if ("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// Start any pending load
					if (pendingLoadFile != null && pendingLoadFile.length()>0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
				return;
			}
			
		}
		
	}
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			String filename;
			
			
			// AudioCacheLoader.broadcast.LOADED, AudioCacheLoader.broadcast.FILE_NOT_FOUND, AudioCacheLoader.broadcast.CANCELLED, AudioCacheLoader.broadcast.ERROR
			
			if ("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				if (filename!=null && filename.length()>0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.MERGE_AND_DELETE", false);
					// Set when the loaded cache was merged into the active one and its file deleted
					boolean mergeAndDeleted = false;
					if (mergeAndDelete) {
						// A merge is never done into the file that is currently active.
						if (filename.length()>0 && filename.equals(currentFile)==false) {
							// We haven't gone and changed the cache
							AudioCacheMap mergingMap = AudioCacheService.findCache(filename);
							// If no map is registered under the loaded name, nothing is merged,
							// the file is kept and no LOADED broadcast is sent.
							if (mergingMap != null) {
								// We could find the new cache...
								// take it's disk entries
								mergingMap.fileDeleteListener = mapListener;
								mergingMap.statusListener = statusListener;
								// The active cache's entries are copied into the loaded map, and
								// the loaded map then becomes the active cache under currentFile.
								// The merged file's own name is dropped from the registry below.
								if (mergingMap != cache && cache != null) {
									mergingMap.mergeFrom(cache);
								}
								cache = mergingMap;
								registerCache(currentFile, cache);
								
								// Delete the file and mark it as not found
								File f = getFileStreamPath(filename);
								String path = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
										@Override
										public void onResult(boolean success) {
											// The result is not used
										}
										
									});
									fdt.execute(path);
								}
								// Flags the file so that mergeCache will not request it again.
								markNotFound (AudioCacheService.this, filename);
								if (filename.length()>0) {
									if (cacheRegistry != null) {
										cacheRegistry.remove(filename);
									}
								}
								
								mergeAndDeleted = true;
							}
						}
						
					}
					else {
						// A plain load is applied only if the file is still current. A load for a
						// file the user has switched away from is ignored.
						if (filename.equals(currentFile)) {
							switchCache(filename, true);
							// Clear loadingFile only after switchCache. If the file is not in the
							// registry, switchCache calls loadCache for the same name, and that
							// call is skipped while loadingFile still equals it; clearing it first
							// would start a second load.
							loadingFile = "";
							if (filename.equals(pendingLoadFile)) {
								pendingLoadFile = "";
							}
						}
					}

					if (mergeAndDeleted==true || (mergeAndDelete==false && filename.equals(currentFile))) {
						// Marks the cache dirty so the next persistIfChanged saves the loaded or
						// merged result.
						lastModifiedTime = System.currentTimeMillis(); 
						broadcastLoaded(filename);
					}
				}
				return;
			}
			
			if ("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				if (filename!=null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
				return;
			}
			
			if ("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.MERGE_AND_DELETE", false);
				// Merge loads run in the background. A missing file is only flagged, with no error
				// broadcast.
				if (mergeAndDelete) {
					// Remember the file is missing so it is not merged again
					markNotFound(AudioCacheService.this, filename);
				}
				else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
				return;
			}
			
			if ("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not reported.
				if (mergeAndDelete==false && filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}			
				return;
			}
		}
	}
		
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();			
			if ("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.Dalbetec.goodapp.extra.KEY");
				if (key == null || key.length() == 0) return;
				String path = intent.getStringExtra("com.Dalbetec.goodapp.extra.PATH");
	
				if ( intent.getBooleanExtra("com.Dalbetec.goodapp.extra.AUTOPLAY", false)) {
					PendingIntent autoIntent = intent.getParcelableExtra("com.Dalbetec.goodapp.extra.AUTOPLAY_INTENT");
					if (autoIntent!= null) {
						try {
							autoIntent.send();
						}
						catch (PendingIntent.CanceledException cex) {
							// it just don't play
						}
					}
				}
				
				/*
				 * If this is a pending URL, broadcast it
				 */
				if (isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					broadcastDownloaded(key, path);
			
					activeDownloads --;
					if (activeDownloads <=0) {
						// No more active downloads - leave the foreground state
						activeDownloads = 0;		// No need to be less than zero
						persistIfChanged();
						stopForeground(true);
					}
				}
				else {
					/*
					 * Let the main UI know it has been downloaded
					 */
					broadcastDownloaded(key, path);
				}
				return;
			}
			
			if ("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Dalbetec.goodapp.extra.KEY");
				if (key == null || key.length() == 0) return;
				
				if (isPending(key)) {
					
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
				
					activeDownloads --;
					if (activeDownloads <=0) {
						// No more active downloads - leave the foreground state
						activeDownloads = 0;		// No need to be less than zero
						persistIfChanged();
						stopForeground(true);
					}
				}
			}
			
			
			if ("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Dalbetec.goodapp.extra.KEY");
				if (key == null || key.length() == 0) return;
				
				if (isPending(key)) {
					
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					
					activeDownloads --;
					if (activeDownloads <=0) {
						// No more active downloads - leave the foreground state
						activeDownloads = 0;		// No need to be less than zero
						persistIfChanged();
						stopForeground(true);
					}
				}
			}
		}
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
	
	/**
	 * Marks a cache file as not found so that it is not merged again.
	 * @param context the context whose SharedPreferences hold the marker
	 * @param filename the name of the cache file
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename!=null && filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE );
			if (prefs!=null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					// The flag lives under "notfound_" plus the file name in the
					// "AudioCacheService" preferences, which mergeCache reads. Nothing in this
					// class clears it. apply() writes asynchronously.
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Saves the current cache if it was changed since the last save.
	 */
	private void persistIfChanged() {
		// Always saves to currentFile. startSaver ignores an empty name.
		if (isDirty()) {
			saveCache(currentFile);			
		}
	}
	
	/**
	 * Start an AudioCache saving intent if not already in progress.
	 * @param currentFile the name of the file to save to disk
	 * @param cache the AudioCacheMap to save
	 */
	private void startSaver(final String currentFile, AudioCacheMap cache) {
		// Only one save is tracked at a time. Asking again for the file already being saved does
		// nothing. Saving a different file replaces savingFile, so the earlier file's result is
		// then ignored.
		if (currentFile != null && currentFile.length()>0 && cache!=null &&
				!currentFile.equals(savingFile)) {
			
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			// The saver intent carries only the file name, so the map is registered under that
			// name first.
			AudioCacheService.registerCache(currentFile, cache);
			saverIntent.putExtra("com.Dalbetec.goodapp.extra.FILENAME", currentFile);
			savingFile = currentFile;
			
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}
	
	/**
	 * This is called when any cache entry is marked as updated
	 */
	private StatusListener statusListener = new StatusListener() {

		@Override
		public void onStatusChanged(final String url, CacheItem.CacheState status) {
			// Any status change marks the cache dirty for isDirty.
			lastModifiedTime = System.currentTimeMillis();						
			
			AudioCacheService.this.broadcastStatusChange(url, status);

			if (listener != null) {
				listener.onStatusChanged(url, status);
			}
		}
		
	};

	/**
	 * Reports the results of file deletions made by the cache map.
	 */
	private AudioCacheMap.FileDeleteListener mapListener  = new AudioCacheMap.FileDeleteListener(){

			@Override
			public void onDeleteResult(String fromUri, String filename,
					boolean success) {
				if (success) {
					broadcastDeleted(fromUri, filename);
				}
				else {				
					broadcastDeleteFailed(fromUri, getString(R.string.unable_to_delete_file, filename));
				}
			}
			
	};
	
	AudioCacheMap cache = new AudioCacheMap(mapListener);					// The cache map of items being cached...
	
	/**
	 * 
	 * @param name the name of the file to use as a cache
	 * @param cache the map we want for a cache (may be null)
	 */
	public static void registerCache(String name, AudioCacheMap cache) {
		// A null cache removes the entry. The registry is static and created on first use, so
		// registered maps outlive a single service instance.
		if (name == null || name.length()==0) return;
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheRegistry != null) {
			if (cache != null) {
				cacheRegistry.put(name, cache);
			}
			else {
				cacheRegistry.remove(name);
			}
		}
	}
	
	public static AudioCacheMap findCache(String name) {
		// Returns null for an empty name or before any map has been registered.
		if (name == null || name.length()==0 || cacheRegistry == null) return null;		// It can't be there
		return cacheRegistry.get(name);
	}
	
	/**
	 * Switch to the new cache.
	 * @param newCurrentFile
	 * @param merge
	 */
	private void switchCache(String newCurrentFile, boolean merge) {
		AudioCacheMap cache;
		
		cache = AudioCacheService.findCache(newCurrentFile);
		// If the file is not registered, a new empty map becomes active at once and a load is
		// started. The previous entries are not merged in this case, whatever merge is.
		if (cache == null) {
			// Need to load it first
			this.cache = new AudioCacheMap(mapListener);
			this.cache.statusListener=statusListener;
			AudioCacheService.registerCache(newCurrentFile, this.cache);
			loadCache(newCurrentFile);
		}
		else {
			cache.fileDeleteListener = mapListener;
			cache.statusListener=statusListener;
			// With merge, the previous active entries are copied into the registered map before it
			// replaces them.
			if (merge) {
				if (this.cache != null && cache != this.cache) {
					cache.mergeFrom(this.cache);
				}
			}
			this.cache = cache;
		}
		currentFile = newCurrentFile;
	}
	
	private boolean isDirty() {
		// Times are in milliseconds. Equal times count as clean. lastSaveTime is set when the
		// SAVED broadcast arrives, not when the save starts.
		return lastModifiedTime>lastSaveTime;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id "audio_cache" must match the id used by getNotificationBuilder.
			// Channels exist only on Android O and later.
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		
		/*
		 * If there's no cache, create one. It will be empty.
		 */
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap(mapListener);
		}
		this.cache.statusListener = statusListener;

		// All receivers are registered with LocalBroadcastManager, so only broadcasts sent within
		// this process reach them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Dalbetec.goodapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Dalbetec.goodapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Dalbetec.goodapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Dalbetec.goodapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Dalbetec.goodapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}
	
	private NotificationCompat.Builder getNotificationBuilder() {
		// One builder is shared by all notifications. Text and progress set by one call carry into
		// the next unless they are overwritten.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * Returns the file name part of a path (after the last '/' or, failing that, '\').
	 */
	private static String makeShortFileName(String path) {
		if (path == null) {
			return "";
		}
		// For example, "/a/b/c.mp3" gives "c.mp3" and "x\\y.mp3" gives "y.mp3". A path with no
		// separator is returned unchanged, and a trailing separator gives "".
		int lastSeparator = path.lastIndexOf('/');
		if (lastSeparator < 0) {
			lastSeparator = path.lastIndexOf('\\');
		}
		if (lastSeparator >= 0) {
			path = path.substring(lastSeparator + 1);
		}
		return path;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) { 
		

		String action = intent.getAction();
		if (action.equals("com.Dalbetec.goodapp.AudioCache.action.START")) {
		

		}
		else if (action.equals("com.Dalbetec.goodapp.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
			// An empty or missing name falls back to the current file. If both are empty,
			// saveCache does nothing.
			if (filename==null || filename.length()==0) {
				if (currentFile != null && currentFile.length()>0) {
					filename = currentFile;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || isDirty()) {
				saveCache(filename);
			}
		}
		else if (action.equals("com.Dalbetec.goodapp.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
			if (filename==null || filename.length()==0) {
				if (currentFile != null && currentFile.length()>0) {
					filename = currentFile;
				}
			}
			loadCache(filename);
		}
		else if (action.equals("com.Dalbetec.goodapp.AudioCache.action.SET_ITEM")) {
			
		}
		else if (action.equals("com.Dalbetec.goodapp.AudioCache.action.DOWNLOAD")) {
			String fromUrl = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Dalbetec.goodapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Dalbetec.goodapp.extra.AUTOPLAY_INTENT");
			download(fromUrl, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.Dalbetec.goodapp.AudioCache.action.DELETE")) {
			String fromUrl = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");
			deleteCachedFile(fromUrl);
		}
		// The system does not restart this service with a null intent after killing it.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public void onDestroy()  {
		
		// Receivers are unregistered first so that no late broadcast reaches a cache that is about
		// to be detached.
		if (downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		persistIfChanged();
		
		// The map may stay in the static registry. Detaching the listeners stops it from calling
		// back into, and holding, this destroyed service.
		if (cache != null) {
			cache.statusListener = null;
			cache.fileDeleteListener = null;
		}
		cache = null;
		super.onDestroy();

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	
	/**
	 * Starts saving the current cache to the given file.
	 * @param filename the file to save to
	 */
	private void saveCache(String filename) {

		startSaver(filename, cache);
	}
	

	
	/**
	 * Loads the given cache file so that it is merged into the current cache,
	 * after which the file is deleted. Files marked as not found are skipped.
	 * @param filename the filename to load and merge from.
	 */
	
	public void mergeCache(String filename) {
		if (filename.length() == 0) return;
			
		boolean notFound = false;
		
		if (filename.length()>0) {
			
			SharedPreferences prefs = getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE );
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		
		// The current file is never merged into itself, and files flagged as not found are
		// skipped.
		if (!notFound && !filename.equals(currentFile)) {
			Intent getIntent = new Intent(this, AudioCacheLoader.class);
			getIntent.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
			getIntent.putExtra("com.Dalbetec.goodapp.extra.MERGE_AND_DELETE", true);
			this.startService(getIntent);
		}
	}
	
	
	/**
	 * Starts loading a cache file unless it is already being loaded.
	 * @param filename the file to load
	 */
	void loadCache(final String filename) {
		
			// Only one loadingFile is tracked. Asking again for the file already loading does
			// nothing.
			if (filename != null && filename.length()>0 && !filename.equals(loadingFile)) {
				Intent getIntent = new Intent(this, AudioCacheLoader.class);
				getIntent.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
				loadingFile = filename;
				this.startService(getIntent);

				// A pending load of this file is no longer needed
				if (filename.equals(pendingLoadFile)) {
					pendingLoadFile = "";
				}
			}
	}


	/**
	 * 
	 * @param fromUri
	 * @param state
	 */
	private void broadcastStatusChange(String fromUri, CacheItem.CacheState state) {
		// STATUS_CHANGE
		Intent intent = new Intent();
		intent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dalbetec.goodapp.extra.STATUS", state.name());
		intent.putExtra("com.Dalbetec.goodapp.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that a download has started
	 * @param fromUri
	 * @param toPath
	 */
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dalbetec.goodapp.extra.FROM_URI", fromUri);
		intent.putExtra("com.Dalbetec.goodapp.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	public void selectFile(String filename) {
		if (filename.length()==0) return;
				
		if (cache != null) {
			
			// Only if we are not already displaying it
			if (filename.equals(currentFile)) return;
			if (currentFile == null || currentFile.length() <= 0) {
				// No previous file - merge the current entries into the new cache
				switchCache(filename, true);
				return;
			}
			// Register and save the cache that we're switching AWAY from (not about to switch to)
			AudioCacheService.registerCache(currentFile, cache);
			saveCache(currentFile);
		}
		switchCache(filename, false);
	}

	
	/**
	 * Mark up a fromUri as pending. 
	 * @param fromUri
	 */
	private void addPending(String fromUri) {
		if (pendingUrls == null) {
			pendingUrls = new ArraySet<String>();
		}
		pendingUrls.add(fromUri);

	}
	
	/**
	 * Is this a pending download or about to be one?
	 * @param fromUri
	 * @return true if it has been queued or started
	 */
	boolean isPending(String fromUri) {
		return (pendingUrls!=null && fromUri != null && pendingUrls.contains(fromUri));
	}
	
	/**
	 * Download a file into the cache, without overwriting and without autoplay.
	 */
	@Override
	public boolean downloadFile(String fromUri) {
		return download (fromUri, false, false, null);
	}
	
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// A URL already queued or downloading is reported as accepted, and the download count is
		// not changed.
		if (isPending(fromUri)) {
			// We'll probably download it but anyway, we're done
			return true;
		}

		if (cache != null && fromUri!= null && fromUri.length()>0) {
			/*
			 * Do we download this file?
			 * - not if it's in cache and overwrite is off
			 */
			if (!overwrite && 
					cache.isCached(fromUri)) {

				String toFile = cache.getFilePath(fromUri);
				/*
				 * We only avoid queueing this download if the item is in the cache and the
				 * file actually exists. If it doesn't, then we queue the download.
				 */
				if (new File(toFile).exists()) {
					cache.setState(fromUri, CacheItem.CacheState.READY);

					Intent getIntent = new Intent();
					getIntent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.ALREADY_IN_CACHE");
					getIntent.addCategory(Intent.CATEGORY_DEFAULT);
					getIntent.putExtra("com.Dalbetec.goodapp.extra.FROM_URI", fromUri);
					getIntent.putExtra("com.Dalbetec.goodapp.extra.TO_PATH", toFile);
					broadcastManager.sendBroadcast(getIntent);
					return true;
				}
			}

			/*
			 * Only queue the download if we are ONLINE.
			 */
			if (NetworkState.isOnline()) {
				// We are online - queue the download
				cache.setState(fromUri, CacheItem.CacheState.QUEUED); 
				
				// Create the directory where the file will reside
				
				new File(cache.getCacheDirectory()).mkdirs();
				String toFile = cache.makeFilePath(fromUri);
				// The chosen path is stored in the entry, so getFilePath returns it from now on.
				cache.setFilePath(fromUri, toFile);

				
				// We accept "audio/*" and forbid "text/html" responses
				Intent getIntent = new Intent(this, FileDownloader.class);

				getIntent.putExtra("com.Dalbetec.goodapp.extra.FROM_URI", fromUri);
				getIntent.putExtra("com.Dalbetec.goodapp.extra.TO_PATH", cache.getFilePath(fromUri));
				getIntent.putExtra("com.Dalbetec.goodapp.extra.ACCEPT_HEADER", "audio/*");
				getIntent.putExtra("com.Dalbetec.goodapp.extra.AUTOPLAY", autoplay);
				getIntent.putExtra("com.Dalbetec.goodapp.extra.AUDIO_CACHE_FILENAME", currentFile);
				getIntent.putExtra("com.Dalbetec.goodapp.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					getIntent.putExtra("com.Dalbetec.goodapp.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				getIntent.putExtra("com.Dalbetec.goodapp.extra.OVERWRITE", false);	
				ArrayList<String> extraHeaders = new ArrayList<String>();
				extraHeaders.add("text/html");
				getIntent.putStringArrayListExtra("com.Dalbetec.goodapp.extra.UNACCEPTABLE_MIME_TYPES", extraHeaders);

				Notification notification = getNotificationBuilder()
						.setContentText("")
						.build();
				activeDownloads ++;

				startForeground(R.id.audio_download_notification, notification);

				this.startService(getIntent);
				// The URL is marked pending so that its completion broadcasts decrement
				// activeDownloads.
				addPending(fromUri);
				return true;
			}
			// We return false if it's not in the cache and we're OFFLINE
		}
		return false;
	}

	/**
	 * Cancels a queued or running download.
	 * @param fromUri the original URL for the download
	 */
	@Override
	public void cancelDownload(String fromUri) {
		if (cache==null || fromUri==null || fromUri.length()==0) return;
		CacheItem.CacheState state = cache.getState(fromUri);
		if (state != null) {
			// Only QUEUED or DOWNLOADING items are cancelled. The state and count change when
			// FileDownloader broadcasts CANCELLED.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
				Intent getIntent = new Intent("com.Dalbetec.goodapp.FileDownloader.action.CANCEL",
						null,
						getApplicationContext(),
						FileDownloader.class);
				getIntent.putExtra("com.Dalbetec.goodapp.extra.FROM_URI", fromUri);
				getIntent.putExtra("com.Dalbetec.goodapp.extra.TIMESTAMP", System.currentTimeMillis());
				getIntent.putExtra("com.Dalbetec.goodapp.extra.AUDIO_CACHE_FILENAME", currentFile);
				this.startService(getIntent);
			}
		}
	}

	
	@Override
	public boolean deleteCachedFile(final String fromUri) {
		if (cache==null || fromUri==null || fromUri.length()==0) return false;
		// true means a delete was started or the state was reset, not that the file was deleted.
		// When offline this returns false even if the item is cached.
		boolean queued = false;
		if (NetworkState.isOnline()) {	
			if (cache.isCached(fromUri)) {
				// Delete the file in the background and fix up the cache when done
				final String path = cache.getFilePath(fromUri);
				final AudioCacheMap map = cache;
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.ResultCallback() {
							@Override
							public void onResult(boolean success) {
								if (success) {
									// Runs later, on the map the file was deleted from, even if the
									// cache was switched or the service destroyed meanwhile.
									map.setDownloaded(fromUri, false);
									map.setState(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, path);
								}
								else {
									broadcastDeleteFailed(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						fdt.execute(path);
					}
					else {
						// The file was not found - don't bother broadcasting that as an error
						// but DO set the state
						cache.setDownloaded(fromUri, false);
						cache.setState(fromUri, CacheItem.CacheState.READY);
					}
				}
				queued = true;
			}
		}
		
		return queued;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public void setState(String fromUri, CacheItem.CacheState state) {
		if (cache != null) {
			cache.setState(fromUri, state);
		}
	}
	
	
	@Override
	public CacheItem getItem( String fromUri) {
		CacheItem item;
		if (cache != null) {
			item = cache.getItem(fromUri);
		}
		else {
			// Callers always get an item back, never null.
			item = CacheItem.empty();		// Never null for a single item
		}
		
		return item;
	}

	@Override
	public boolean hasItem(String fromUri) {
		boolean has = false;
		if (cache != null) {
			has = cache.hasItem(fromUri);
		}
		return has;
	}

	@Override
	public boolean isCached(String fromUri) {
		boolean cached = false;
		if (cache != null) {
			cached = cache.isCached(fromUri);
		}
		return cached;
	}

	@Override
	public String getFilePath(String fromUri) {
		// Returns "" when there is no active cache.
		String path = "";
		if (cache != null) {
			path = cache.getFilePath(fromUri);
		}
		return path;
	}
	
	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		if (cache != null) {
			cache.setDownloaded(fromUri, downloaded);
		}
	}

	/*
	 * Broadcasters for the important events
	 */
	/**
	 * Broadcast when loaded
	 * @param filename
	 */
	void broadcastLoaded(String filename) {
		Intent getIntent = new Intent();
		getIntent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.LOADED");
		getIntent.addCategory(Intent.CATEGORY_DEFAULT);
		getIntent.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(getIntent);
	}
	
	void broadcastCancelled(String filename) {
		Intent getIntent = new Intent();
		getIntent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.CANCELLED");
		getIntent.addCategory(Intent.CATEGORY_DEFAULT);
		getIntent.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(getIntent);		
	}	
	
	private void broadcastSaved(String filename) {
		Intent getIntent = new Intent();
		getIntent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.SAVED");
		getIntent.addCategory(Intent.CATEGORY_DEFAULT);
		getIntent.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(getIntent);
	}
	
	/**
	 * Broadcast that a file has been downloaded
	 * @param fromUri
	 * @param path
	 */
	void broadcastDownloaded(String fromUri, String path) {

		Intent getIntent = new Intent();
		getIntent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.DOWNLOADED");
		getIntent.addCategory(Intent.CATEGORY_DEFAULT);
		getIntent.putExtra("com.Dalbetec.goodapp.extra.FROM_URI", fromUri);
		getIntent.putExtra("com.Dalbetec.goodapp.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(getIntent);

	}
	
	/**
	 * Broadcast that a cached file was deleted
	 * @param fromUri
	 * @param message
	 */
	void broadcastDeleted(String fromUri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dalbetec.goodapp.extra.FROM_URI", fromUri);
		// The deleted file's path travels in the TO_PATH extra.
		intent.putExtra("com.Dalbetec.goodapp.extra.TO_PATH", message);
		broadcastManager.sendBroadcast(intent);
		
		
	}
	
	/**
	 * An error has occurred
	 * @param fromUri
	 * @param message
	 */
	void broadcastDeleteFailed(String fromUri, String message) {
		Intent intent = new Intent();
		// A failed delete is reported with the same ERROR action as other errors, with the URL in
		// FILE.
		intent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dalbetec.goodapp.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.Dalbetec.goodapp.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * An error has occurred
	 */
	void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An empty FILE means the error concerns no particular URL.
		intent.putExtra("com.Dalbetec.goodapp.extra.FILE", "");

		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * An error has occurred
	 * @param message
	 */
	private void broadcastError(String message) {
		Intent intent = new Intent();
		intent.setAction("com.Dalbetec.goodapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Dalbetec.goodapp.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}
	
}
