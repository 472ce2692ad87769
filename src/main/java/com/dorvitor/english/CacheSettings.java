package com.dorvitor.english;

/**
 * The audio cache's switches. Caching is on: tracks may be downloaded into the cache, and a
 * downloaded mark is kept for the tracks in use. Prefetching (starting the download of every queued
 * track when the list refreshes) is off; downloads start when asked for.
 */
final class CacheSettings
{
	private CacheSettings()
	{
	}

	static boolean isCacheEnabled()
	{
		return true;
	}

	static boolean isPrefetchEnabled()
	{
		return false;
	}
}
