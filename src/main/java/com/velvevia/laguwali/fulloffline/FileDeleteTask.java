package com.velvevia.laguwali.fulloffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells on the main thread whether
 * the file still exists.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface ExistenceListener {
		void onResult(boolean exists);
	}

	private final ExistenceListener listener;

	public FileDeleteTask(ExistenceListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		final File file = new File(paths[0]);
		file.delete();
		return file.exists();
	}

	@Override
	protected void onPostExecute(Boolean exists) {
		if (listener != null) {
			listener.onResult(exists);
		}
	}
}
