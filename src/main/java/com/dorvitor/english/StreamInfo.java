package com.dorvitor.english;

/**
 * A stream server's status as its status page (7.html) gives it: a body of seven comma separated
 * fields, current listeners, stream status (0 offline, else online), peak listeners, max listeners,
 * unique listeners, bitrate and the song title. The title is last and may itself hold commas.
 */
public final class StreamInfo
{
	private static final StreamInfo EMPTY = new StreamInfo( 0, 0, 0, 0, 0, 0, "" );

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	StreamInfo( int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle )
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * The shared "no info" instance; callers test for it by identity.
	 */
	public static StreamInfo empty()
	{
		return EMPTY;
	}

	/**
	 * Reads a status page. HTML tags are dropped first, so "&lt;html&gt;&lt;body&gt;3,1,9,100,5,128,Song&lt;/body&gt;&lt;/html&gt;"
	 * gives 3 current, online, 9 peak, 100 max, 5 unique, 128 kbps and "Song". A page with fewer
	 * than seven fields or a field that is not a number gives empty().
	 */
	static StreamInfo parse( String page )
	{
		String body = page.replaceAll( "<[^>]*>", "" ).trim();
		String[] fields = body.split( ",", 7 );
		if ( fields.length < 7 )
		{
			return EMPTY;
		}
		try
		{
			return new StreamInfo( Integer.parseInt( fields[0].trim() ),
					Integer.parseInt( fields[1].trim() ),
					Integer.parseInt( fields[2].trim() ),
					Integer.parseInt( fields[3].trim() ),
					Integer.parseInt( fields[4].trim() ),
					Integer.parseInt( fields[5].trim() ),
					fields[6].trim() );
		}
		catch ( NumberFormatException e )
		{
			return EMPTY;
		}
	}

	public int getCurrentListeners()
	{
		return currentListeners;
	}

	public int getStatus()
	{
		return status;
	}

	public int getPeakListeners()
	{
		return peakListeners;
	}

	public int getMaxListeners()
	{
		return maxListeners;
	}

	public int getUniqueListeners()
	{
		return uniqueListeners;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
