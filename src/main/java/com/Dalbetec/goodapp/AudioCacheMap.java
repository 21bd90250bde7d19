/*
 * Keeps one CacheItem per URL in a concurrent map, creating items on first write, and saves to or
 * loads from a private app file in a fixed binary layout. Every setter fires statusListener with
 * the item's state. mergeFrom joins another map's entries and deletes the other map's redundant
 * files through FileDeleteTask, reporting each result to fileDeleteListener on the main thread.
 * Reads never create items; they fall back to null, "" or an unstored empty item.
 */
package com.Dalbetec.goodapp;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: each URL's CacheItem. Every change to an item is told to statusListener, and
 * the files that the map deletes itself are reported to fileDeleteListener.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onDeleteResult(String fromUri, String filename, boolean success);
	}

	/** A map with no entries, for where there is no cache. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile so that a listener set on one thread is seen by the threads calling the setters and
	 * the delete callbacks.
	 */
	public volatile FileDeleteListener fileDeleteListener;
	public volatile AudioCacheControl.StatusListener statusListener;
	/**
	 * A ConcurrentHashMap takes no null keys, so the setters, which create items, throw
	 * NullPointerException for a null URL, while the reads return their defaults.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(FileDeleteListener fileDeleteListener) {
		this.fileDeleteListener = fileDeleteListener;
	}

	private CacheItem find(String url) {
		return url == null ? null : items.get(url);
	}

	/**
	 * Returns the URL's item, made first if there is none.
	 */
	private CacheItem item(String url) {
		CacheItem item = find(url);
		if (item == null) {
			// putIfAbsent followed by get gives two racing callers the same item; the losing
			// caller's new CacheItem is discarded.
			items.putIfAbsent(url, new CacheItem());
			item = items.get(url);
		}
		return item;
	}

	private void changed(String url, CacheItem item) {
		// Read once into a local, so a listener cleared by another thread between the check and
		// the call cannot cause a NullPointerException.
		AudioCacheControl.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, item.state);
		}
	}

	public boolean hasItem(String url) {
		return find(url) != null;
	}

	/**
	 * Never null: a URL that is not in the cache gets an empty item.
	 */
	public CacheItem getItem(String url) {
		CacheItem item = find(url);
		// The empty item is not stored, so writing to it changes nothing in the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Returns null for a URL that is not in the cache.
	 */
	public CacheItem.CacheState getState(String url) {
		CacheItem item = find(url);
		return item != null ? item.state : null;
	}

	public void setState(String url, CacheItem.CacheState state) {
		CacheItem item = item(url);
		item.state = state;
		changed(url, item);
	}

	public void setProgress(String url, int progress) {
		CacheItem item = item(url);
		item.progress = progress;
		changed(url, item);
	}

	public void setDownloaded(String url, boolean downloaded) {
		CacheItem item = item(url);
		item.downloaded = downloaded;
		changed(url, item);
	}

	public void setFilePath(String url, String path) {
		CacheItem item = item(url);
		item.filePath = path;
		changed(url, item);
	}

	/**
	 * True when the URL's file has been downloaded.
	 */
	public boolean isCached(String url) {
		CacheItem item = find(url);
		return item != null && item.downloaded;
	}

	/**
	 * Returns "" for a URL that has no file.
	 */
	public String getFilePath(String url) {
		CacheItem item = find(url);
		return item != null ? item.filePath : "";
	}

	/**
	 * The folder of the downloaded files: "audio" in the temporary folder, which Android sets to
	 * the app's cache folder.
	 */
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A path in the cache directory, named after the URL.
	 */
	public String makeFilePath(String url) {
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(url.hashCode()) + "_" + name)
				.getPath();
	}

	/**
	 * Copies the other map's entries into this one. Where both hold a URL, the downloaded entry is
	 * kept, this map's if both are; a downloaded file of the other's at another path is then
	 * deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			final String url = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(url);
			// Example: if ours is not downloaded and theirs is, theirs is taken. If both are
			// downloaded, at /a and /b, ours is kept and /b is deleted. Equal paths delete
			// nothing, since that file is ours too. The CacheItem object itself is put, so both
			// maps then share it, and statusListener is not told.
			if (ours == null || (!ours.downloaded && theirs.downloaded)) {
				items.put(url, theirs);
			}
			else if (theirs.downloaded && !ours.filePath.equals(theirs.filePath)) {
				final String path = theirs.filePath;
				new FileDeleteTask(new FileDeleteTask.ResultCallback() {
					@Override
					public void onResult(boolean success) {
						// Read when the deletion finishes, not at merge time, so whichever
						// listener is set then gets the result.
						FileDeleteListener listener = fileDeleteListener;
						if (listener != null) {
							listener.onDeleteResult(url, path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	/**
	 * Reads a cache that save() wrote to a file in the app's files folder.
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when the file cannot be read as a cache
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			// Reads an int count, then for each item the URL, state name, downloaded flag, path
			// and progress, in the order save writes them. A count of zero or less gives an empty
			// map, and a file cut short throws EOFException, an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readUTF());
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.downloaded = in.readBoolean();
				item.filePath = in.readUTF();
				item.progress = in.readInt();
			}
		}
		catch (IllegalArgumentException e) {
			throw new IOException("Not an audio cache: " + filename, e);
		}
		return map;
	}

	public void save(Context context, String filename) throws IOException {
		// Copied first so the count written equals the number of entries written, even if items
		// changes during the save.
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				// writeUTF throws UTFDataFormatException, an IOException, for a URL or path longer
				// than 65535 encoded bytes.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				out.writeUTF(item.filePath);
				out.writeInt(item.progress);
			}
		}
	}
}
