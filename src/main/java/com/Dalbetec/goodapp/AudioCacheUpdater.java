/*
 * Service that records one finished download in a saved audio cache. It uses the map registered
 * under AUDIO_CACHE_FILENAME if there is one, otherwise it reads that file. It then sets KEY's
 * path, downloaded flag and state and writes the whole map back.
 */
package com.Dalbetec.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME (the map
 * registered under that name, else the file) and saves it. It broadcasts SAVED or ERROR with the
 * extras it was given. It is started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!"com.Dalbetec.goodapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Dalbetec.goodapp.extra.KEY");
		Intent result = new Intent("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY and PATH back with the result.
		result.putExtras(intent);
		try {
			AudioCacheMap cache = AudioCacheService.findCache(filename);
			if (cache == null) {
				// A missing file throws FileNotFoundException, so a cache that was never saved
				// ends in ERROR rather than in a new file.
				cache = AudioCacheMap.load(this, filename);
			}
			cache.setFilePath(key, intent.getStringExtra("com.Dalbetec.goodapp.extra.PATH"));
			cache.setDownloaded(key, true);
			// Each setter tells the map's statusListener; the state is set last, so a listener
			// that sees DOWNLOADED finds the path and flag already set.
			cache.setState(key, CacheItem.CacheState.DOWNLOADED);
			// Saved even when the map is the registered one, so the file matches what is in
			// memory.
			cache.save(this, filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.Dalbetec.goodapp.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
