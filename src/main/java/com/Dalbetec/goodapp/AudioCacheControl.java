/*
 * Contract of an audio cache keyed by source URI: starting and cancelling downloads, deleting
 * cached files, and reading or setting each item's state, progress, path and downloaded flag.
 */
package com.Dalbetec.goodapp;

/**
 * What a client of the audio cache can ask of it.
 */
public interface AudioCacheControl {

	/**
	 * AudioCacheMap calls this after every setter and passes the item's state, even when another
	 * field changed.
	 */
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.CacheState state);
	}

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	boolean deleteCachedFile(String fromUri);

	void setProgress(String fromUri, int progress);

	void setState(String fromUri, CacheItem.CacheState state);

	CacheItem getItem(String fromUri);

	boolean hasItem(String fromUri);

	boolean isCached(String fromUri);

	String getFilePath(String fromUri);

	void setDownloaded(String fromUri, boolean downloaded);
}
