/*
 * Deletes the file named by the first path on the AsyncTask worker thread, then reports the
 * outcome on the main thread.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onDeleteFinished(boolean succeeded);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only paths[0] is used; delete returns false if the file is absent or cannot be removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		// The callback is optional; without one the result is dropped.
		if (callback != null) {
			callback.onDeleteFinished(succeeded);
		}
	}
}
