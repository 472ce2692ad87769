/*
 * Runs in the background over Audio63491's playlist and brings each tracked item's cache entry in
 * line with the cache settings and the player service state. It resets downloaded flags, starts
 * downloads for queued items when prefetch is on, and stops PLAYING or STREAMING entries that are
 * no longer current. It also marks the current item from the player state. The boolean result
 * tells onPostExecute whether to refresh the list adapter.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask3 extends AsyncTask
{
	/**
	 * Must be set before execute(), because doInBackground dereferences it without a null check.
	 */
	Audio63491 activity;

	/**
	 * No cleanup is needed on cancel; AsyncTask then skips onPostExecute, so no refresh happens.
	 */
	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final Object doInBackground(Object[] objs)
	{
		boolean mutated = false;
		if(activity.playlist != null && activity.cacheService != null)
		{
			final boolean CACHEALL = CacheSettings.isCacheEnabled();
			final boolean DOWNLOADALL = CacheSettings.isPrefetchEnabled();
			if(activity.audioService != null)
			{
				final boolean SERVICE_EQ = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the playlists differ, the current item is AudioItem.empty(), and the
				// SERVICE_EQ checks below skip current-item handling anyway.
				final AudioItem SERVICE_ITEM = (SERVICE_EQ
						? activity.audioService.getCurrentItem()
						: AudioItem.empty());
				final int LENGTH = activity.playlist.size();
				// isCancelled() is checked before each item, so a cancel stops the loop between
				// items, not partway through one.
				for(int i = 0; i < LENGTH && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item != null)
					{
						String itemId = item.getUri();
						boolean itemIsCurrent = item.isSameAs(SERVICE_ITEM);
						if(activity.cacheService.isTracked(itemId))
						{
							CacheItem cache_item = activity.cacheService.getItem(itemId);
							// Downloaded entries are reset, except cached files while CACHEALL is on.
							if(cache_item.isDownloaded() && (!CACHEALL || !activity.isCachedLocally(itemId)))
							{
								activity.cacheService.setDownloaded(itemId, false);
								mutated = true;
							}
							final CacheState status = cache_item.getState();
							// Only QUEUED entries that are cacheable and not live streams are
							// passed on when DOWNLOADALL is set.
							if(DOWNLOADALL && status == CacheState.QUEUED)
							{
								if(item.isCacheable() && !item.getType().isLiveStream())
									activity.cacheService.startDownload(item.getUri(), false, false);
							}
							else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!SERVICE_EQ || !itemIsCurrent))
							{
								// For example, an entry left PLAYING from an earlier track becomes
								// STOPPED once the service has moved to another item.
								activity.cacheService.setStatus(itemId, CacheState.STOPPED);
								mutated = true;
							}
						}
						// The current item becomes STREAMING or PLAYING by isStreaming(), or PAUSED by isPaused().
						// If neither isPlaying() nor isPaused() holds, it keeps its state.
						if(SERVICE_EQ && itemIsCurrent)
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(itemId, CacheState.STREAMING);
									mutated = true;
								}
								else
								{
									activity.cacheService.setStatus(itemId, CacheState.PLAYING);
									mutated = true;
								}
							}
							else if(activity.audioService.isPaused())
							{
								activity.cacheService.setStatus(itemId, CacheState.PAUSED);
								mutated = true;
							}
					}
				}
			}
			else
			{
				// Without a player service, only the downloaded reset is done.
				final int LENGTH = activity.playlist.size();
				for(int i = 0; i < LENGTH && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					if(item != null)
					{
						String itemId = item.getUri();
						if(activity.cacheService.isTracked(itemId))
						{
							CacheItem cache_item = activity.cacheService.getItem(itemId);
							if(cache_item.isDownloaded() && (!CACHEALL || !activity.isCachedLocally(itemId)))
							{
								activity.cacheService.setDownloaded(itemId, false);
								mutated = true;
							}
						}
					}
				}
			}
		}
		// mutated is true if any setDownloaded or setStatus call ran, even if that call wrote the
		// value the entry already had.
		return Boolean.valueOf(mutated);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		final Boolean BRESULT = (Boolean)result;
		// A false or cancelled result leaves the list alone; true calls notifyDataSetChanged so
		// the rows redraw with the new cache states.
		if(!isCancelled() && BRESULT)
		{
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
