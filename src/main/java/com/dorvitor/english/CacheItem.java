package com.dorvitor.english;

/**
 * What the audio cache keeps for one track, by its URI: the state, whether its file has been
 * downloaded, where that file is, and the position to resume at. AudioCacheMap alone changes it.
 */
public final class CacheItem
{
	private static final CacheItem EMPTY = new CacheItem();

	CacheState state = CacheState.NONE;
	boolean downloaded;
	String filePath = "";
	int position;

	/**
	 * The shared item for an untracked track.
	 */
	public static CacheItem empty()
	{
		return EMPTY;
	}

	public boolean isDownloaded()
	{
		return downloaded;
	}

	public CacheState getState()
	{
		return state;
	}
}
