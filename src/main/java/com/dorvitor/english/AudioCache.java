package com.dorvitor.english;

/**
 * The audio cache as AudioCacheService offers it to the screens and keeps it in an AudioCacheMap:
 * per track URI, its state, its downloaded file and its resume position.
 */
public interface AudioCache
{
	/** The track's entry, or CacheItem.empty() when it isn't tracked. */
	CacheItem getItem( String fromURI );

	/** The folder downloaded tracks go to (not Context.getCacheDir). */
	String getAudioCacheDir();

	boolean isTracked( String fromURI );

	/** True when the track's file has been downloaded. */
	boolean isCached( String fromURI );

	CacheState getStatus( String fromURI );

	/** The track's file, or "" when it has none. */
	String getFilePath( String fromURI );

	/** The name part of getFilePath. */
	String getFileName( String fromURI );

	/** A new path in getAudioCacheDir() for the track's file. */
	String createFilePath( String fromURI );

	void setPosition( String fromURI, int position );

	void setStatus( String fromURI, CacheState status );

	void setFilePath( String fromURI, String file );

	void setDownloaded( String fromURI, boolean downloaded );

	void setPositionStatus( String fromURI, int position, CacheState status );

	void setListener( CacheListener listener );
}
