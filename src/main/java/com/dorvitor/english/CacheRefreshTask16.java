package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * activity must be assigned before execute(), because doInBackground dereferences it without a
 * check. The result is Boolean true when any cache entry was removed or had its state set.
 */
final class CacheRefreshTask16 extends AsyncTask<Object, Void, Object>
{
	Audio63680 activity;
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		boolean refreshNeeded = false;
		// Without a playlist or a cache service nothing is scanned and false is returned.
		if ((activity.mPlaylist != null) && (activity.mCacheService != null))
		{
			final boolean keepRotated = CacheSettings.isCacheEnabled();
			final boolean cacheRemotely = CacheSettings.isPrefetchEnabled();
			if (activity.mAudioService != null)
			{
				final boolean isCurrentPlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
				// When this list is not the one the service plays, AudioItem.empty() is the
				// comparison target instead of a real item.
				final AudioItem playingItem = isCurrentPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
				final int count = activity.mPlaylist.size();
				for (int i = 0; i < count; i++)
				{
					// Cancelling stops the scan early. Changes already made stay.
					if (isCancelled())
					{
						break;
					}
					final AudioItem item = activity.mPlaylist.getItem(i);
					if (item != null)
					{
						final String id = item.getUri();
						final boolean isPlayingItem = item.isSameAs(playingItem);
						if (activity.mCacheService.isTracked(id))
						{
							final CacheItem cache = activity.mCacheService.getItem(id);
							if (cache.isDownloaded())
							{
								// remove local caches unless they are to be kept
								if (!keepRotated || !activity.isCachedFileAvailable(id))
								{
									// A local cache survives only when keepRotated is on and the
									// id is marked kept.
									activity.mCacheService.setDownloaded(id, false);
									refreshNeeded = true;
								}
							}
							// remote files
							final CacheState state = cache.getState();
							// Queued entries are requeued only when remote caching is on, and only
							// for cacheable items whose source is not local.
							if (cacheRemotely && (state == CacheState.QUEUED))
							{
								if (item.isCacheable() && !(item.getType().isLiveStream()))
								{
									// queue up the remote file
									activity.mCacheService.startDownload(item.getUri(), false, false);
								}
							}
							else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
							{
								// If this file is marked as playing but is not the current item,
								// reset the cache state to stopped.
								if (!isCurrentPlaylist || !isPlayingItem)
								{
									activity.mCacheService.setStatus(id, CacheState.STOPPED);
									refreshNeeded = true;
								}
							}
						}
						// The current item's state is set on every pass while it plays or pauses,
						// so refreshNeeded is then always true. A stopped current item keeps
						// whatever state it had.
						if (isCurrentPlaylist && isPlayingItem)
						{
							// If this file is the current item, update its state to match the player.
							if (activity.mAudioService.isPlaying())
							{
								if (activity.mAudioService.isStreaming())
								{
									activity.mCacheService.setStatus(id, CacheState.STREAMING);
									refreshNeeded = true;
								}
								else
								{
									activity.mCacheService.setStatus(id, CacheState.PLAYING);
									refreshNeeded = true;
								}
							}
							else if (activity.mAudioService.isPaused())
							{
								activity.mCacheService.setStatus(id, CacheState.PAUSED);
								refreshNeeded = true;
							}
						}
					}
				}
			}
			else
			{
				// Without the audio service only local caches are pruned, and no playback state
				// changes.
				final int count = activity.mPlaylist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
					{
						break;
					}
					final AudioItem item = activity.mPlaylist.getItem(i);
					if (item != null)
					{
						// check the disk cache for cacheable items
						final String id = item.getUri();
						if (activity.mCacheService.isTracked(id))
						{
							final CacheItem cache = activity.mCacheService.getItem(id);
							// remove local caches unless they are to be kept
							if (cache.isDownloaded())
							{
								if (!keepRotated || !activity.isCachedFileAvailable(id))
								{
									// remove the cache
									activity.mCacheService.setDownloaded(id, false);
									refreshNeeded = true;
								}
							}
						}
					}
				}
			}
		}
		return new Boolean(refreshNeeded);
	}
	
	@Override
	protected final void onPostExecute(Object r)
	{
		// refresh the playlist if any cache state changed
		Boolean refreshNeeded = (Boolean)r;
		if (!isCancelled() && refreshNeeded)
		{
			// Assumes the list adapter is a BaseAdapter. If there is no adapter yet, the refresh
			// is skipped.
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected final void onCancelled() {}
}
