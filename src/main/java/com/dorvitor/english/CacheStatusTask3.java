package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles cache entries with the playlist and player. The result is a Boolean telling whether
 * any entry changed.
 */
final class CacheStatusTask3 extends AsyncTask
{
	Audio63491 activity;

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
			// Both settings are read once, so a single pass sees consistent values.
			final boolean CACHEALL = CacheSettings.a();
			final boolean DOWNLOADALL = CacheSettings.b();
			if(activity.audioService != null)
			{
				// When the playlists differ, every later state change also tests SERVICE_EQ, so no
				// item counts as current.
				final boolean SERVICE_EQ = activity.playlist.b(activity.audioService.t());
				final AudioItem SERVICE_ITEM = (SERVICE_EQ
						? activity.audioService.z()
						: AudioItem.a());
				final int LENGTH = activity.playlist.c();
				// Cancellation is checked before each item, so a cancelled task stops partway
				// through.
				for(int i = 0; i < LENGTH && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.b(i);
					if(item != null)
					{
						String itemId = item.b();
						boolean itemIsCurrent = item.a(SERVICE_ITEM);
						if(activity.cacheService.b(itemId))
						{
							CacheItem cache_item = activity.cacheService.a(itemId);
							// c() entries are reset, except bookmarked items while CACHEALL is on.
							if(cache_item.c() && (!CACHEALL || !activity.isItemBookmarked(itemId)))
							{
								activity.cacheService.a(itemId, false);
								mutated = true;
							}
							final CacheState status = cache_item.b();
							// Only QUEUED entries for which l() is true and e().b() is false are
							// passed on when DOWNLOADALL is set.
							if(DOWNLOADALL && status == CacheState.QUEUED)
							{
								if(item.l() && !item.e().b())
									activity.cacheService.a(item.b(), false, false);
							}
							else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!SERVICE_EQ || !itemIsCurrent))
							{
								activity.cacheService.a(itemId, CacheState.STOPPED);
								mutated = true;
							}
						}
						// The current item becomes STREAMING or PLAYING by F(), or PAUSED by C().
						// If neither B() nor C() holds, it keeps its state.
						if(SERVICE_EQ && itemIsCurrent)
							if(activity.audioService.B())
							{
								if(activity.audioService.F())
								{
									activity.cacheService.a(itemId, CacheState.STREAMING);
									mutated = true;
								}
								else
								{
									activity.cacheService.a(itemId, CacheState.PLAYING);
									mutated = true;
								}
							}
							else if(activity.audioService.C())
							{
								activity.cacheService.a(itemId, CacheState.PAUSED);
								mutated = true;
							}
					}
				}
			}
			else
			{
				// Without a player service, only the c() reset is done.
				final int LENGTH = activity.playlist.c();
				for(int i = 0; i < LENGTH && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.b(i);
					if(item != null)
					{
						String itemId = item.b();
						if(activity.cacheService.b(itemId))
						{
							CacheItem cache_item = activity.cacheService.a(itemId);
							if(cache_item.c() && (!CACHEALL || !activity.isItemBookmarked(itemId)))
							{
								activity.cacheService.a(itemId, false);
								mutated = true;
							}
						}
					}
				}
			}
		}
		return Boolean.valueOf(mutated);
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		final Boolean BRESULT = (Boolean)result;
		// The list is redrawn only when something changed and the task was not cancelled.
		if(!isCancelled() && BRESULT)
		{
			final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if(adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
}
