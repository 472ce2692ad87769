/*
 * Reconciles the Audio63490 activity's playlist with the cache service's records on a background
 * thread and returns whether anything changed. The steps match the other cache refresh task,
 * except that cached files are checked through activity.isCached. With no audio service only stale
 * downloaded flags are cleared; with one, queued prefetches start and playing states follow the
 * player. onPostExecute redraws the list adapter when the result is true and the task was not
 * cancelled.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTaskAlt3 extends AsyncTask
{
	/**
	 * Has no constructor, so it must be set before the task runs; it is read at once without a
	 * null check.
	 */
	Audio63490 activity;

	@Override
	protected final Object doInBackground(Object[] paramArrayOfParams)
	{
		// Accumulates whether any cache record was written; returned boxed as the result.
		boolean bool = false;
		// Needs both a playlist and a bound cacheService; otherwise the task returns false.
		if ((activity.playlist != null) && (activity.cacheService != null))
		{
			boolean bool1 = CacheSettings.isCacheEnabled();
			boolean bool2 = CacheSettings.isPrefetchEnabled();
			// No player: only downloaded flags are checked, item by item, until cancelled.
			if (activity.audioService == null)
			{
				int n = activity.playlist.size();
				int i = 0;

				while ((i < n) && (!isCancelled()))
				{
					AudioItem localAudioItem2 = activity.playlist.getItem(i);
					if (localAudioItem2 != null)
					{
						String str = localAudioItem2.getUri();
						// Example: with caching enabled, a tracked record marked downloaded whose
						// file activity.isCached rejects loses its downloaded flag.
						if ((activity.cacheService.isTracked(str)) && (activity.cacheService.getItem(str).isDownloaded()) && ((!bool1) || (!activity.isCached(str))))
						{
							activity.cacheService.setDownloaded(str, false);
							bool = true;
						}
					}
					i++;
				}
			}
			else
			{
				// bool3 tells whether the player holds this same playlist; if not, no item counts
				// as current.
				boolean bool3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Without a matching playlist no item counts as the current one
				AudioItem localAudioItem3 = bool3 ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int j = activity.playlist.size();

				for (int k = 0; (k < j) && (!isCancelled()); k++)
				{
					AudioItem localAudioItem4 = activity.playlist.getItem(k);

					if (localAudioItem4 != null)
					{
						String str2 = localAudioItem4.getUri();
						boolean bool4 = localAudioItem4.isSameAs(localAudioItem3);
						if (activity.cacheService.isTracked(str2))
						{
							CacheItem localCacheItem2 = activity.cacheService.getItem(str2);
							// Same flag rule as the no-player branch, applied before the state
							// checks.
							if ((localCacheItem2.isDownloaded()) && ((!bool1) || (!activity.isCached(str2))))
							{
								activity.cacheService.setDownloaded(str2, false);
								bool = true;
							}
							CacheState localCacheState4 = localCacheItem2.getState();
							// Prefetch starts only for QUEUED, cacheable, non-live items and
							// leaves the result flag untouched.
							if ((bool2) && (localCacheState4 == CacheState.QUEUED))
							{
								if ((localAudioItem4.isCacheable()) && (!localAudioItem4.getType().isLiveStream()))
									activity.cacheService.startDownload(localAudioItem4.getUri(), false, false);
							}
							else if (((localCacheState4 == CacheState.PLAYING) || (localCacheState4 == CacheState.STREAMING)) && ((!bool3) || (!bool4)))
							{
								// Stale PLAYING or STREAMING on a non-current item becomes
								// STOPPED.
								activity.cacheService.setStatus(str2, CacheState.STOPPED);
								bool = true;
							}
						}

						// Only the current item of a matching playlist mirrors the player:
						// STREAMING or PLAYING while playing, PAUSED when paused.
						if ((bool3) && (bool4))
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(str2, CacheState.STREAMING);
									bool = true;
								}
								else
								{
									activity.cacheService.setStatus(str2, CacheState.PLAYING);
									bool = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(str2, CacheState.PAUSED);
								bool = true;
							}
						}
					}
				}
			}
		}
		else if (activity.playlist != null)
		{
		}

		return Boolean.valueOf(bool);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object paramObject)
	{
		boolean bool = ((Boolean)paramObject).booleanValue();
		// Both a cancel and an unchanged result skip notifyDataSetChanged.
		if ((!isCancelled()) && (bool))
		{
			BaseAdapter localBaseAdapter = (BaseAdapter)activity.getListAdapter();
			if (localBaseAdapter != null)
				localBaseAdapter.notifyDataSetChanged();
		}
	}
}
