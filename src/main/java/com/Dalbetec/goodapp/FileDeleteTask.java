/*
 * One-shot AsyncTask: executing it with a path deletes that file on a worker thread, then passes
 * the result to the callback on the main thread.
 */
package com.Dalbetec.goodapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface ResultCallback {
		void onResult(boolean success);
	}

	private final ResultCallback callback;

	public FileDeleteTask(ResultCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; delete also returns false when the file did not exist.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
