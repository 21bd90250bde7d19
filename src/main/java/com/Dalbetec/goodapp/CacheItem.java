/*
 * Mutable state of one cached URL, which AudioCacheMap reads and writes from several threads.
 */
package com.Dalbetec.goodapp;

/**
 * One cached URL: where its file is, whether it is downloaded, and its download state.
 */
public class CacheItem {

	public enum CacheState { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	/**
	 * A new item is READY and not downloaded, with path "" and progress 0, which save can write as
	 * they are.
	 */
	public volatile CacheState state = CacheState.READY;
	public volatile boolean downloaded;
	public volatile String filePath = "";
	public volatile int progress;

	/**
	 * An item that nothing has downloaded.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
