/*
 * Reconciles, on a background thread, the cache entry of every track in the activity's playlist
 * with the cache settings and the player service, and on the main thread tells the list adapter to
 * redraw if any entry changed. With a player service present it starts queued downloads when
 * prefetch is enabled, marks entries left playing or streaming as stopped unless they are the
 * current track, and records the current track's playing, streaming or paused state. Without one
 * it only clears downloaded flags. Cancellation ends the loop early and skips the redraw.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache state of every playlist track in line with the current playback
final class CacheStatusTask extends AsyncTask
{
	Audio63665 activity;

	protected final Object doInBackground(Object[] params)
	{
		boolean changed = false;
		
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			final boolean keepCache = CacheSettings.isCacheEnabled();
			final boolean downloadQueued = CacheSettings.isPrefetchEnabled();

			if (activity.audioService != null)
			{
				final boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// Using the empty item when the playlists differ means isSameAs matches no entry,
				// so every playing or streaming entry is stopped.
				final AudioItem currentItem = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
				final AudioCacheService audioCacheService = activity.audioCacheService;

				final int numTracks = activity.playlist.size();
				AudioItem item;
				boolean currentTrack;
				boolean keepTrack;
				CacheItem cacheItem;
				CacheState cacheState;
				String itemId;
				for (int i = 0; i < numTracks; ++i)
				{
					if (isCancelled())
					{
						break;
					}
					
					item = activity.playlist.getItem(i);

					if (item != null)
					{
						itemId = item.getUri();
						currentTrack = item.isSameAs(currentItem);
						
						if (audioCacheService.isTracked(itemId))
						{
							cacheItem = audioCacheService.getItem(itemId);
							
							if (cacheItem.isDownloaded())
							{
								// With caching disabled, isCached is skipped by the short-circuit;
								// a downloaded entry then gets setDownloaded false and changed
								// becomes true.
								keepTrack = keepCache && Audio63665.isCached(activity, itemId);
								
								if (keepTrack != true)
								{
									audioCacheService.setDownloaded(itemId, false);
									changed = true;
								}
							}
							
							cacheState = cacheItem.getState();
							
							if (downloadQueued && cacheState == CacheState.QUEUED)
							{
								// Queued live streams and non-cacheable items are left queued.
								if (item.isCacheable() && !item.getType().isLiveStream())
								{
									audioCacheService.startDownload(item.getUri(), false, false);
								}
							}
							else if (cacheState == CacheState.PLAYING ||
									 cacheState == CacheState.STREAMING)
							{
								if (currentPlaying == false || currentTrack == false)
								{
									audioCacheService.setStatus(itemId, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// Applies to the current track even when it has no tracked cache entry;
						// when the player is neither playing nor paused nothing is written.
						if (currentPlaying == true && currentTrack == true)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									audioCacheService.setStatus(itemId, CacheState.STREAMING);
									changed = true;
								}
								else
								{
									audioCacheService.setStatus(itemId, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								audioCacheService.setStatus(itemId, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				AudioItem item;
				
				final int numTracks = activity.playlist.size();
				String itemId;
				for (int i = 0; i < numTracks; ++i)
				{
					if (isCancelled())
					{
						break;
					}
					
					item = activity.playlist.getItem(i);
					
					if (item != null)
					{
						itemId = item.getUri();
						
						if (activity.audioCacheService.isTracked(itemId) &&
							activity.audioCacheService.getItem(itemId).isDownloaded())
						{
							if (!(keepCache && Audio63665.isCached(activity, itemId)))
							{
								activity.audioCacheService.setDownloaded(itemId, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		
		return new Boolean(changed);
	}
	
	protected final void onCancelled()
	{
	}

	protected final void onPostExecute(Object result)
	{
		final Boolean changed = (Boolean)result;

		if (!isCancelled())
		{
			// Unboxes the result returned by doInBackground, which is never null.
			if (changed == true)
			{
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
