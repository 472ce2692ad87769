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
		if ((activity.playlist != null) && (activity.audioCacheService != null))
		{
			final boolean keepRotated = CachePrefs.isKeepRotated();
			final boolean cacheRemotely = CachePrefs.isCacheRemotely();
			if (activity.audioService != null)
			{
				final boolean isCurrentPlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
				// When this list is not the one the service plays, AudioItem.empty() is the
				// comparison target instead of a real item.
				final AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					// Cancelling stops the scan early. Changes already made stay.
					if (isCancelled())
					{
						break;
					}
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						final String id = item.getId();
						final boolean isPlayingItem = item.isSameItem(playingItem);
						if (activity.audioCacheService.hasCache(id))
						{
							final CacheItem cache = activity.audioCacheService.getCache(id);
							if (cache.isLocal())
							{
								// remove local caches unless they are to be kept
								if (!keepRotated || !activity.isCacheKept(id))
								{
									// A local cache survives only when keepRotated is on and the
									// id is marked kept.
									activity.audioCacheService.removeCache(id, false);
									refreshNeeded = true;
								}
							}
							// remote files
							final CacheState state = cache.getState();
							// Queued entries are requeued only when remote caching is on, and only
							// for cacheable items whose source is not local.
							if (cacheRemotely && (state == CacheState.QUEUED))
							{
								if (item.isCacheable() && !(item.getSource().isLocal()))
								{
									// queue up the remote file
									activity.audioCacheService.queue(item.getId(), false, false);
								}
							}
							else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
							{
								// If this file is marked as playing but is not the current item,
								// reset the cache state to stopped.
								if (!isCurrentPlaylist || !isPlayingItem)
								{
									activity.audioCacheService.setState(id, CacheState.STOPPED);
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
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setState(id, CacheState.STREAMING);
									refreshNeeded = true;
								}
								else
								{
									activity.audioCacheService.setState(id, CacheState.PLAYING);
									refreshNeeded = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setState(id, CacheState.PAUSED);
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
				final int count = activity.playlist.size();
				for (int i = 0; i < count; i++)
				{
					if (isCancelled())
					{
						break;
					}
					final AudioItem item = activity.playlist.getItem(i);
					if (item != null)
					{
						// check the disk cache for cacheable items
						final String id = item.getId();
						if (activity.audioCacheService.hasCache(id))
						{
							final CacheItem cache = activity.audioCacheService.getCache(id);
							// remove local caches unless they are to be kept
							if (cache.isLocal())
							{
								if (!keepRotated || !activity.isCacheKept(id))
								{
									// remove the cache
									activity.audioCacheService.removeCache(id, false);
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
