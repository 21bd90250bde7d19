/*
 * Service that writes a registered audio cache to its file. Each start first puts the service in
 * the foreground with the shared notification. The worker then looks up the map under FILENAME,
 * saves it, and answers with a local broadcast that carries FILENAME.
 */
package com.Dalbetec.goodapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered with AudioCacheService as FILENAME to that file and broadcasts
 * SAVED or ERROR. It is started in the foreground.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioCacheUpdater's id 2, so the two services do not share a notification id.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a cache service in the foreground, on AudioCacheService's channel.
	 */
	static Notification buildNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Done on every start, on the main thread, before the intent is queued for the worker.
		startForeground(NOTIFICATION_ID, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
		// Starts as SAVED and is switched to ERROR only if the lookup or the save throws.
		Intent result = new Intent("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.SAVED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
		AudioCacheMap cache = AudioCacheService.findCache(filename);
		try {
			// A name with no registered map ends in the ERROR broadcast, the same as a failed
			// write.
			if (cache == null) {
				throw new IOException("No cache is registered as " + filename);
			}
			cache.save(this, filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.Dalbetec.goodapp.AudioCacheSaver.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
