package com.dorvitor.english;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;

/**
 * Reads a live stream's station info from the status page (7.html) at the root of the stream's
 * server, given the stream URL as the first execute argument. Any failure (no server, an error
 * status, a page that isn't a status page) hands StreamInfo.empty() to the listener, which then
 * shows the bare track title. A cancelled task never calls back.
 */
public final class RemoteTrackInfoTask extends AsyncTask< String, Void, StreamInfo > implements TrackInfoTask
{
	/**
	 * Stream servers answer a player with the stream itself; the status page is served to browsers.
	 */
	private static final String BROWSER_AGENT = "Mozilla/5.0";

	private StreamInfoListener2 listener;

	public RemoteTrackInfoTask( StreamInfoListener2 listener )
	{
		this.listener = listener;
	}

	/**
	 * "http://host:8000/;stream.mp3" gives "http://host:8000/7.html".
	 */
	static String statusPageUrl( String streamUrl )
	{
		Uri uri = Uri.parse( streamUrl );
		return uri.buildUpon().encodedPath( "/7.html" ).encodedQuery( null ).fragment( null ).build().toString();
	}

	@Override
	protected StreamInfo doInBackground( String... params )
	{
		if ( params.length == 0 || params[0] == null || params[0].length() == 0 )
		{
			return StreamInfo.empty();
		}
		HttpURLConnection connection = null;
		try
		{
			connection = HttpDownloadHelper.openConnection( statusPageUrl( params[0] ), "text/html",
					BROWSER_AGENT, 30000, 60000 );
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
			{
				return StreamInfo.empty();
			}
			Reader reader = new InputStreamReader( connection.getInputStream(), "ISO-8859-1" );
			try
			{
				StringBuilder page = new StringBuilder();
				char[] buffer = new char[1024];
				int count;
				while ( ( count = reader.read( buffer ) ) != -1 )
				{
					page.append( buffer, 0, count );
				}
				return StreamInfo.parse( page.toString() );
			}
			finally
			{
				reader.close();
			}
		}
		catch ( IOException e )
		{
			e.printStackTrace();
			return StreamInfo.empty();
		}
		finally
		{
			if ( connection != null )
			{
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onCancelled()
	{
		listener = null;
	}

	@Override
	protected void onPostExecute( StreamInfo info )
	{
		if ( !isCancelled() && listener != null )
		{
			listener.onStreamInfo( info );
		}
	}
}
