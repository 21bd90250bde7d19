/*
 * onStartCommand runs on the main thread for every intent and records cancels in cancelTimes at
 * once, while onHandleIntent runs the queued downloads one by one on the worker. A download is
 * skipped if a cancel already covers it, or if the file exists and OVERWRITE is not set. Otherwise
 * fetch streams the body to the file, checks cancelTimes before each write and broadcasts progress
 * every PROGRESS_STEP bytes. Every broadcast copies the request's extras, so receivers can tell
 * which download it belongs to.
 */
package com.Dalbetec.goodapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the extras it was given. The action
 * CANCEL stops a running or queued download of FROM_URI that was asked for before it. A cancelled
 * or failed download leaves no file.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "com.Dalbetec.goodapp.FileDownloader.action.CANCEL";
	/**
	 * 64 KiB: when every read fills the 8192-byte buffer, progress is reported once every 8 reads.
	 */
	private static final int PROGRESS_STEP = 65536;

	/** The TIMESTAMP of the last cancel of each URL. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it reaches the download that the worker is busy with.
		if (intent != null && CANCEL.equals(intent.getAction())) {
			// Recorded here because the worker is busy with the running download and would only
			// see the cancel after it. A cancel without TIMESTAMP stores Long.MAX_VALUE, which
			// covers every request for that URL.
			cancelTimes.put(intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI"),
					intent.getLongExtra("com.Dalbetec.goodapp.extra.TIMESTAMP", Long.MAX_VALUE));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp) {
		Long cancelTime = cancelTimes.get(fromUri);
		// Example: a request with TIMESTAMP 100 and a cancel at 150 is cancelled, while a request
		// at 200 goes ahead. A request without TIMESTAMP counts as 0, so any cancel of its URL
		// covers it.
		return cancelTime != null && timestamp <= cancelTime;
	}

	private Intent reply(Intent request, String event) {
		// Example: event "PROGRESS" gives the action ending in ".broadcast.PROGRESS", carrying
		// every extra of the request.
		Intent intent = new Intent("com.Dalbetec.goodapp.FileDownloader.broadcast." + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancels were already handled in onStartCommand; here they only pass through the queue.
		if (intent == null || CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra("com.Dalbetec.goodapp.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.Dalbetec.goodapp.extra.TO_PATH"));
		long timestamp = intent.getLongExtra("com.Dalbetec.goodapp.extra.TIMESTAMP", 0);
		if (isCancelled(fromUri, timestamp)) {
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
			return;
		}
		// An existing file counts as downloaded and nothing is fetched, unless OVERWRITE is true.
		if (file.exists() && !intent.getBooleanExtra("com.Dalbetec.goodapp.extra.OVERWRITE", false)) {
			broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
			return;
		}
		broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
		try {
			if (fetch(intent, fromUri, file, timestamp)) {
				broadcastManager.sendBroadcast(reply(intent, "DOWNLOADED"));
				return;
			}
			// A cancelled fetch may have written part of the file, so it is deleted.
			file.delete();
			broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
		}
		catch (IOException e) {
			file.delete();
			Intent error = reply(intent, "ERROR");
			// e.toString() gives the exception class and message, such as "java.io.IOException:
			// <uri>: HTTP 404 Not Found".
			error.putExtra("com.Dalbetec.goodapp.extra.ERROR_MESSAGE", e.toString());
			broadcastManager.sendBroadcast(error);
		}
	}

	/**
	 * Writes the reply to fromUri into file.
	 * @return false when the download was cancelled
	 * @throws IOException on an HTTP error, an unacceptable content type or a failed transfer
	 */
	private boolean fetch(Intent intent, String fromUri, File file, long timestamp) throws IOException {
		// A malformed URI throws MalformedURLException, an IOException, so it ends as ERROR.
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			String accept = intent.getStringExtra("com.Dalbetec.goodapp.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// HttpURLConnection follows same-protocol redirects itself, so a 3xx seen here is one
			// it did not follow.
			if (code >= 300) {
				throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(
					"com.Dalbetec.goodapp.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(fromUri + ": unacceptable content type " + type);
			}
			// getContentLength gives -1 when the server sends no length, and that is passed on as
			// TOTAL_BYTES unchanged.
			long total = connection.getContentLength();
			long progress = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					if (isCancelled(fromUri, timestamp)) {
						// Returning inside the try closes both streams and, through finally,
						// disconnects; the caller then deletes the file.
						return false;
					}
					out.write(buffer, 0, n);
					progress += n;
					// Example: 200000 bytes in full 8192-byte reads are reported at 65536, 131072
					// and 196608, then at 200000 after the loop.
					if (progress - reported >= PROGRESS_STEP) {
						broadcastProgress(intent, total, progress);
						reported = progress;
					}
				}
			}
			// Sent even when the last step was just reported, so the final count always arrives,
			// sometimes twice.
			broadcastProgress(intent, total, progress);
			return true;
		}
		finally {
			// Runs on every exit: success, cancel or exception.
			connection.disconnect();
		}
	}

	private void broadcastProgress(Intent request, long total, long progress) {
		Intent intent = reply(request, "PROGRESS");
		intent.putExtra("com.Dalbetec.goodapp.extra.TOTAL_BYTES", total);
		intent.putExtra("com.Dalbetec.goodapp.extra.PROGRESS_BYTES", progress);
		broadcastManager.sendBroadcast(intent);
	}
}
