package com.dorvitor.english;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a {@link TrackType#PLAYLIST} track's file, an .m3u or a .pls, and gives its entries as
 * tracks. The file is read from its URL, and relative entries are taken relative to it.
 * An entry of length -1 is a live stream, any other a remote audio file. An entry whose location
 * makes no URL is left out. Entries without a title take the playlist track's title, and every
 * entry takes its description.
 */
final class PlaylistExpander
{
	private static final int TIMEOUT_MILLISECS = 15000;

	private PlaylistExpander()
	{
	}

	/**
	 * @throws IOException when the file can't be read
	 */
	static List<AudioItem> expand( AudioItem track ) throws IOException
	{
		URL base = new URL( track.getUri() );
		URLConnection connection = base.openConnection();
		connection.setConnectTimeout( TIMEOUT_MILLISECS );
		connection.setReadTimeout( TIMEOUT_MILLISECS );
		InputStream in = connection.getInputStream();

		List<String> lines = new ArrayList<String>();
		BufferedReader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) );
		try
		{
			String line;
			while ( ( line = reader.readLine() ) != null )
			{
				line = line.trim();
				if ( line.length() > 0 )
				{
					lines.add( line );
				}
			}
		}
		finally
		{
			reader.close();
		}

		List<AudioItem> entries = new ArrayList<AudioItem>();
		if ( !lines.isEmpty() && lines.get( 0 ).equalsIgnoreCase( "[playlist]" ) )
		{
			readPls( lines, base, track, entries );
		}
		else
		{
			readM3u( lines, base, track, entries );
		}
		return entries;
	}

	/**
	 * #EXTINF:length,title lines give the title and length of the entry on the next line.
	 */
	private static void readM3u( List<String> lines, URL base, AudioItem track, List<AudioItem> entries )
	{
		String title = null;
		String length = null;
		for ( String line : lines )
		{
			if ( line.startsWith( "#EXTINF:" ) )
			{
				int comma = line.indexOf( ',' );
				length = comma < 0 ? line.substring( 8 ) : line.substring( 8, comma );
				title = comma < 0 ? null : line.substring( comma + 1 ).trim();
			}
			else if ( !line.startsWith( "#" ) )
			{
				addEntry( entries, base, line, title, length, track );
				title = null;
				length = null;
			}
		}
	}

	/**
	 * FileN, TitleN and LengthN keys, in the order of N.
	 */
	private static void readPls( List<String> lines, URL base, AudioItem track, List<AudioItem> entries )
	{
		Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
		String[] keys = { "file", "title", "length" };
		for ( String line : lines )
		{
			int equals = line.indexOf( '=' );
			if ( equals < 0 )
			{
				continue;
			}
			String key = line.substring( 0, equals ).trim().toLowerCase();
			String value = line.substring( equals + 1 ).trim();
			for ( int k = 0; k < keys.length; k++ )
			{
				if ( key.startsWith( keys[k] ) && key.length() > keys[k].length() )
				{
					try
					{
						Integer number = Integer.valueOf( key.substring( keys[k].length() ) );
						if ( !byNumber.containsKey( number ) )
						{
							byNumber.put( number, new String[3] );
						}
						byNumber.get( number )[k] = value;
					}
					catch ( NumberFormatException e )
					{
						// not an entry key (e.g. NumberOfEntries)
					}
				}
			}
		}
		for ( String[] entry : byNumber.values() )
		{
			if ( entry[0] != null && entry[0].length() > 0 )
			{
				addEntry( entries, base, entry[0], entry[1], entry[2], track );
			}
		}
	}

	private static void addEntry( List<AudioItem> entries, URL base, String location, String title,
			String length, AudioItem track )
	{
		String uri;
		try
		{
			uri = new URL( base, location ).toString();
		}
		catch ( MalformedURLException e )
		{
			return;
		}
		TrackType type = "-1".equals( length != null ? length.trim() : null ) ? TrackType.LIVE_STREAM
				: TrackType.URL;
		entries.add( new AudioItem( uri, title != null && title.length() > 0 ? title : track.getTitle(),
				track.getComment(), type, "", "", "" ) );
	}
}
