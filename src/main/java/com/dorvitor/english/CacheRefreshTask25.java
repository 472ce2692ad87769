/*
 * Background task that checks each item of the activity's playlist against the cache service's
 * records and reports whether any record changed. Without a bound audio service it only clears
 * downloaded flags that no longer hold. With one it also starts queued prefetches and sets the
 * player's current item to STREAMING, PLAYING or PAUSED, resetting stale playing states to
 * STOPPED. doInBackground returns a Boolean that onPostExecute reads on the UI thread to redraw
 * the list only when something changed.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask25 extends AsyncTask
{
	/**
	 * Must be assigned before execute; doInBackground dereferences it without a null check.
	 */
	Audio63489 activity;

	@Override
	protected final Object doInBackground(Object[] paramArrayOfParams)
	{
		// Set to true by any record change; it becomes the task's result.
		boolean bool = false;
		// With no playlist or no cache service the result stays false and nothing is touched.
		if ((activity.playlist != null) && (activity.audioCacheService != null))
		{
			boolean bool1 = CacheSettings.isCacheEnabled();
			boolean bool2 = CacheSettings.isPrefetchEnabled();
			if (activity.audioService == null)
			{
				int n = activity.playlist.size();
				int i = 0;

				// Cancellation is checked before each item, so a cancel stops the loop between
				// items.
				while ((i < n) && (!isCancelled()))
				{
					AudioItem localAudioItem2 = activity.playlist.getItem(i);
					if (localAudioItem2 != null)
					{
						String str = localAudioItem2.getUri();
						// Clears the flag when a tracked, downloaded record has caching disabled
						// or no cached file; for example, with caching off every downloaded record
						// loses its flag.
						if ((activity.audioCacheService.isTracked(str)) && (activity.audioCacheService.getItem(str).isDownloaded()) && ((!bool1) || (!activity.audioCacheService.isCached(str))))
						{
							activity.audioCacheService.setDownloaded(str, false);
							bool = true;
						}
					}
					i++;
				}
			}
			else
			{
				// bool3 is true when the player is working on this same playlist.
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
						// bool4 marks the player's current item; with no matching playlist it is
						// compared against AudioItem.empty().
						boolean bool4 = localAudioItem4.isSameAs(localAudioItem3);
						if (activity.audioCacheService.isTracked(str2))
						{
							CacheItem localCacheItem2 = activity.audioCacheService.getItem(str2);
							if ((localCacheItem2.isDownloaded()) && ((!bool1) || (!activity.audioCacheService.isCached(str2))))
							{
								activity.audioCacheService.setDownloaded(str2, false);
								bool = true;
							}
							CacheState localCacheState4 = localCacheItem2.getState();
							// A QUEUED record starts a download only for cacheable, non-live
							// items, and this does not count as a change.
							if ((bool2) && (localCacheState4 == CacheState.QUEUED))
							{
								if ((localAudioItem4.isCacheable()) && (!localAudioItem4.getType().isLiveStream()))
									activity.audioCacheService.startDownload(localAudioItem4.getUri(), false, false);
							}
							else if (((localCacheState4 == CacheState.PLAYING) || (localCacheState4 == CacheState.STREAMING)) && ((!bool3) || (!bool4)))
							{
								// A record still PLAYING or STREAMING for any item other than the
								// current one of the same playlist is reset to STOPPED.
								activity.audioCacheService.setStatus(str2, CacheState.STOPPED);
								bool = true;
							}
						}

						// The current item gets its state from the player even if its URI was
						// untracked above; a player that is neither playing nor paused leaves it
						// unchanged.
						if ((bool3) && (bool4))
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(str2, CacheState.STREAMING);
									bool = true;
								}
								else
								{
									activity.audioCacheService.setStatus(str2, CacheState.PLAYING);
									bool = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(str2, CacheState.PAUSED);
								bool = true;
							}
						}
					}
				}
			}

		}

		else
			if (activity.playlist != null)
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
		boolean bool = ((Boolean) paramObject).booleanValue();
		// A cancelled task never redraws, even if records changed before the cancel.
		if ((!isCancelled()) && (bool))
		{
			BaseAdapter localBaseAdapter = (BaseAdapter) activity.getListAdapter();
			if (localBaseAdapter != null)
				localBaseAdapter.notifyDataSetChanged();
		}
	}
}
