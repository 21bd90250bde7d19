/*
 * Background loader of a saved audio cache. Each request reads the named file with
 * AudioCacheMap.load and registers the map with AudioCacheService under the same name. It answers
 * with a local broadcast whose action gives the outcome.
 */
package com.Dalbetec.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers it with AudioCacheService and broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as it was asked.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Dalbetec.goodapp.extra.FILENAME");
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Dalbetec.goodapp.extra.FILENAME", filename);
		// Passed back unchanged so the receiver can decide what to do with the loaded map; this
		// service does not use it.
		result.putExtra("com.Dalbetec.goodapp.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.Dalbetec.goodapp.extra.MERGE_AND_DELETE", false));
		try {
			// registerCache is called only when load succeeds, so FILE_NOT_FOUND and ERROR make no
			// registration.
			AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
			result.setAction("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.LOADED");
		}
		catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass, so a missing
			// file gets its own action and no stack trace.
			result.setAction("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		}
		catch (IOException e) {
			e.printStackTrace();
			result.setAction("com.Dalbetec.goodapp.AudioCacheLoader.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
