package com.dorvitor.english;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the UI thread, then tells the listener whether
 * it is gone.
 */
final class DeleteFileTask extends AsyncTask< String, Void, Boolean >
{
	private final DeleteTaskListener listener;

	DeleteFileTask( DeleteTaskListener listener )
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground( String... paths )
	{
		return Boolean.valueOf( new File( paths[0] ).delete() );
	}

	@Override
	protected void onPostExecute( Boolean deleted )
	{
		listener.onDeleted( deleted.booleanValue() );
	}
}
