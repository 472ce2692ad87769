package com.dorvitor.english;

import android.os.AsyncTask;

/**
 * Builds a playlist off the main thread; the screen that runs one takes the playlist in
 * onPostExecute and keeps the task to cancel it when it stops.
 */
public class PlaylistLoader extends AsyncTask<PlaylistBuilder, Void, Playlist>
{
	@Override
	protected Playlist doInBackground( PlaylistBuilder... builders )
	{
		return builders[0].build();
	}
}
