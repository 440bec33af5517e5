/*
 * execute must be given a path, and only paths[0] is used.
 */
package com.weltero.soolking;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute() in the background and hands the outcome to its
 * callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		File file = new File(paths[0]);
		// The result of delete is ignored. Success is judged by the file being absent afterwards,
		// so a path with no file at all also gives true.
		file.delete();
		return !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onDeleteFinished(deleted);
	}
}
