package com.dorvitor.english;

/**
 * Told by the cache when a track's state changes.
 */
interface CacheListener
{
	void onStatusChanged( String fromURI, CacheState status );
}
