/*
 * Reconciles the cache service's records with the activity's playlist on a background thread. For
 * each tracked item, it clears the downloaded flag when the file check fails. With an audio
 * service present, it also starts queued downloads when prefetch is on, stops items still marked
 * playing or streaming that aren't current, and marks the current item streaming, playing or
 * paused. The Boolean result tells onPostExecute whether to redraw the list.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class LegacyAudioCacheSyncTask extends AsyncTask<Object, Object, Object>
{
	@Override
	protected void onCancelled()
	{
		
	}
	
	@Override
	protected Object doInBackground(Object... params)
	{
		boolean refreshList = false;
		
		if (activity.playlist != null && activity.audioCacheService != null)
		{
			boolean checkFileSize = CacheSettings.isCacheEnabled();
			boolean immediateCacheQueued = 
				CacheSettings.isPrefetchEnabled();
			
			if (activity.audioService != null)
			{
				// When the service plays a different playlist, current becomes the empty item, so
				// no item here counts as current.
				boolean isOurSong = activity.playlist.isSamePlaylist(
					activity.audioService.getPlaylist());
				
				AudioItem current = (isOurSong ? 
					activity.audioService.getCurrentItem() : AudioItem.empty());
				
				int size = activity.playlist.size();
				
				for (int i = 0; i < size && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					
					if (item != null)
					{
						String shortName = item.getUri();
						
						boolean itemCurrent = item.isSameAs(current);
						
						if (activity.audioCacheService.isTracked(shortName))
						{
							CacheItem cacheItem = 
								activity.audioCacheService.getItem(shortName);
							
							// The flag is cleared when caching is off or isCached fails: with
							// checkFileSize false the inner test is false, so every downloaded
							// record is reset.
							if (cacheItem.isDownloaded() && !(checkFileSize && 
								activity.isCached(
								shortName)))
							{
								activity.audioCacheService
									.setDownloaded(shortName, false);
								
								refreshList = true;
							}
							
							CacheState state = cacheItem.getState();
							
							// Queued items start downloading only when prefetch is on and the item
							// is cacheable and not a live stream.
							if (immediateCacheQueued && state == 
								CacheState.QUEUED)
							{
								if (item.isCacheable() && 
									!item.getType().isLiveStream())
									activity.audioCacheService.startDownload(
										item.getUri(), false, false);
							}
							else if (state == CacheState.PLAYING || 
								state == CacheState.STREAMING)
							{
								if (!isOurSong || !itemCurrent)
								{
									activity.audioCacheService.setStatus(
										shortName, CacheState.STOPPED);
									
									refreshList = true;
								}
							}
						}
						
						// This step doesn't depend on isTracked, so the current item's status is
						// set even without a tracked record.
						if (isOurSong && itemCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(
										shortName, CacheState.STREAMING);
									
									refreshList = true;
								}
								else
								{
									activity.audioCacheService.setStatus(
										shortName, CacheState.PLAYING);
									
									refreshList = true;
								}
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(
									shortName, CacheState.PAUSED);
								
								refreshList = true;
							}
						}
					}
				}
			}
			else
			{
				// Without an audio service, only the downloaded flags are checked and no status is
				// changed.
				int size = activity.playlist.size();
				
				for (int i = 0; i < size && !isCancelled(); ++i)
				{
					AudioItem item = activity.playlist.getItem(i);
					
					if (item != null)
					{
						String shortName = item.getUri();
						
						if (activity.audioCacheService.isTracked(shortName))
						{
							CacheItem cacheItem = 
								activity.audioCacheService.getItem(shortName);
							
							if (cacheItem.isDownloaded() && !(checkFileSize && 
								activity.isCached(
								shortName)))
							{
								activity.audioCacheService
									.setDownloaded(shortName, false);
								
								refreshList = true;
							}
						}
					}
				}
			}
		}
		else if (activity.playlist != null)
		{
		}
		
		return new Boolean(refreshList);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		Boolean boolResult = (Boolean)result;
		
		// A cancelled task skips the redraw even if records changed.
		if (!isCancelled() && boolResult)
		{
			BaseAdapter adapter = 
				(BaseAdapter)activity.getListAdapter();
			
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Must be set before execute, since doInBackground dereferences it with no null check.
	 */
	Audio63636 activity;
}
