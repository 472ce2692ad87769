/*
 * Turns playlist entries into absolute URLs, checks network metering, and tests whether a URL
 * answers a HEAD request.
 */
package com.dorvitor.english;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class UrlUtils
{
	/**
	 * Returns an empty string when the candidate is null, cannot be parsed, or resolves to an
	 * invalid URL.
	 */
	public static String resolveUrl( String urlCandidate, String basePath )
	{
		String resolvedUrl = "";

		if ( urlCandidate != null )
		{
			// fast way to check when an address isn't a URL; it's not definitive but a useful filter
			// prior to relative resolution
			boolean startsWithHttpOrRtsp = urlCandidate.length() > 4 && "http:".equalsIgnoreCase( urlCandidate.substring( 0, 5 ) ) ||
										   urlCandidate.length() > 5 && "https:".equalsIgnoreCase( urlCandidate.substring( 0, 6 ) ) ||
										   urlCandidate.length() > 4 && "rtsp:".equalsIgnoreCase( urlCandidate.substring( 0, 5 ) );

			if ( startsWithHttpOrRtsp )
			{
				resolvedUrl = urlCandidate;
			}
			else
			{
				try
				{
					URI baseUri = new URI( basePath );
					URI baseResolved = baseUri.resolve( new URI( urlCandidate ) );

					if ( baseResolved != null )
					{
						resolvedUrl = baseResolved.toString();

						// URLUtil.isValidUrl rejects results it does not accept as a URL, for
						// example one resolved against a base with no scheme, so the method
						// returns an empty string instead.
						if ( ! URLUtil.isValidUrl( resolvedUrl ) )
							resolvedUrl = "";
					}
				}
				catch ( URISyntaxException e )
				{
					e.printStackTrace();
					resolvedUrl = "";
				}
			}
		}

		return resolvedUrl;
	}
	
	/**
	 * @return {@code true} if connected through a network other than a non-roaming Wi-Fi or
	 * Ethernet connection.
	 */
	public static boolean isMeteredConnected( Context context )
	{
		NetworkInfo networkInfo = getActiveNetworkInfo( context );
		// Only non-roaming Ethernet or Wi-Fi counts as unmetered.
		boolean isUnmetered = networkInfo != null &&
		                       ! networkInfo.isRoaming() &&
		                       ( networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
		                         networkInfo.getType() == ConnectivityManager.TYPE_WIFI );

		// In every other case, the result is whether an active network exists and is connected.
		// With no network at all, it is false.
		if ( ! isUnmetered )
		{
			NetworkInfo activeNetwork = getActiveNetworkInfo( context );
			return activeNetwork != null && activeNetwork.isConnected();
		}

		return false;
	}
	
	/**
	 * Does blocking network I/O and returns true only for a 200 response to HEAD. Other codes, and
	 * URL or I/O errors, give false.
	 */
	public static boolean isUrlReachable( String resolvedAddress )
	{
		boolean isValidResponse = false;
	
		if ( resolvedAddress != null && resolvedAddress.length() > 0 )
		{
			try
			{
				URI uri = new URI( resolvedAddress );
				URL url = uri.toURL();
				HttpURLConnection connection = ( HttpURLConnection )url.openConnection();
				
				try
				{
					connection.setRequestMethod("HEAD");
					isValidResponse = connection.getResponseCode() == 200;
				}
				finally
				{
					// The connection is closed whether or not reading the response code throws.
					connection.disconnect();
				}
			}
			catch ( URISyntaxException e )
			{
				e.printStackTrace();
			}
			catch ( MalformedURLException e )
			{
				e.printStackTrace();
			}
			catch ( IOException e )
			{
				e.printStackTrace();
			}
		}
		
		return isValidResponse;
	}
	
	private static NetworkInfo getActiveNetworkInfo( Context context )
	{
		// Reads the current default network from ConnectivityManager, which may be null when there
		// is none.
		return ( ( ConnectivityManager )context.getSystemService( Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
	}
}
