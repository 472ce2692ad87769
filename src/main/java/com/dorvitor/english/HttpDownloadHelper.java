package com.dorvitor.english;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;

/**
 * The HTTP side of FileDownloader, RemoteTrackInfoTask and SetRingtoneService: opening a GET
 * request, checking its content type, and copying the body to a file.
 */
final class HttpDownloadHelper
{
	private HttpDownloadHelper()
	{
	}

	/**
	 * Opens a GET request that follows redirects. A null accept header or user agent is not sent.
	 * Times are in milliseconds.
	 */
	static HttpURLConnection openConnection( String uri, String acceptHeader, String userAgent,
			int connectTimeout, int readTimeout ) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL( uri ).openConnection();
		connection.setConnectTimeout( connectTimeout );
		connection.setReadTimeout( readTimeout );
		connection.setInstanceFollowRedirects( true );
		if ( acceptHeader != null )
		{
			connection.setRequestProperty( "Accept", acceptHeader );
		}
		if ( userAgent != null )
		{
			connection.setRequestProperty( "User-Agent", userAgent );
		}
		return connection;
	}

	/**
	 * True when the response's content type starts with one of the given types, ignoring case, so
	 * "text/html" rejects "text/html; charset=utf-8". A response without a content type passes.
	 */
	static boolean hasUnacceptableContentType( HttpURLConnection connection, Collection mimeTypes )
			throws IOException
	{
		String contentType = connection.getContentType();
		if ( contentType == null )
		{
			return false;
		}
		contentType = contentType.toLowerCase();
		for ( Iterator it = mimeTypes.iterator(); it.hasNext(); )
		{
			String type = (String) it.next();
			if ( type != null && contentType.startsWith( type.toLowerCase() ) )
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the response body into file, reporting progress to the listener after each chunk. An
	 * error status throws. When the listener is cancelled the copy stops; a stopped or failed copy
	 * deletes the partial file, so it is never taken for a finished download.
	 */
	static void downloadToFile( HttpURLConnection connection, File file, DownloadProgressListener listener )
			throws IOException
	{
		int status = connection.getResponseCode();
		if ( status != HttpURLConnection.HTTP_OK )
		{
			IOException e = new IOException( "HTTP " + status + " " + connection.getResponseMessage() );
			connection.disconnect();
			throw e;
		}
		long total = connection.getContentLength();
		boolean complete = false;
		InputStream in = connection.getInputStream();
		try
		{
			OutputStream out = new FileOutputStream( file );
			try
			{
				byte[] buffer = new byte[8192];
				long progress = 0;
				int count;
				while ( !listener.cancelled && ( count = in.read( buffer ) ) != -1 )
				{
					out.write( buffer, 0, count );
					progress += count;
					listener.onProgress( progress, total );
				}
				complete = !listener.cancelled;
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
			connection.disconnect();
			if ( !complete )
			{
				file.delete();
			}
		}
	}
}
