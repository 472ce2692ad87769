/*
 * Background pass that brings the cache service's records for the activity's playlist into line
 * with the cache settings and the player. Tracked, downloaded tracks that are not pinned lose
 * their downloaded mark, and queued tracks may start a prefetch download. Tracks left playing or
 * streaming that are not the current item are stopped, and the current item takes the player's
 * live state. doInBackground returns whether any record changed, and onPostExecute uses that to
 * redraw the list.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask8 extends AsyncTask
{
	/**
	 * Starts null and is read without a check in doInBackground, so it must be assigned before the
	 * task is executed.
	 */
	Audio63651 activity = null;
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean listChanged = false;
		
		if(activity.playlist != null
				&& activity.audioCacheService != null)
		{
			boolean cacheOfflineEnabled = CacheSettings.isCacheEnabled();
			boolean cachePreloadEnabled = CacheSettings.isPrefetchEnabled();
			
			if(activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// When the playlists differ, currentItem is AudioItem.empty(). Every current-item
				// branch below also requires commonItemsPresent, so those branches are skipped.
				boolean commonItemsPresent = activity.playlist.isSamePlaylist(servicePlaylist);
				AudioItem currentItem = commonItemsPresent ? 
						activity.audioService.getCurrentItem() 
						: AudioItem.empty();
				
				int trackCount = activity.playlist.size(); 
				for(int i = 0; i < trackCount; i++)
				{
					// Cancellation is checked once per track, and any records changed before the
					// break stay changed.
					if(this.isCancelled())
					{
						break;
					}
					
					AudioItem track = activity.playlist.getItem(i);
					if(track != null)
					{
						String trackId = track.getUri();
						boolean isCurrentItem = track.isSameAs(currentItem);
						
						boolean isTracked = activity.audioCacheService.isTracked(trackId);
						if(isTracked)
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
							
							boolean isDownloaded = cacheItem.isDownloaded();
							if(isDownloaded)
							{
								// A downloaded record keeps its mark only when offline caching is
								// on and the activity reports the track cached. For example, with
								// caching off, every downloaded tracked track is unmarked.
								boolean pinned = cacheOfflineEnabled 
										&& activity.isTrackCached(trackId);
								if(pinned == false)
								{
									activity.audioCacheService.setDownloaded(trackId, false);
									listChanged = true;
								}
							}
	    					
	    					CacheState cacheStatus = cacheItem.getState();
	    					// Prefetch starts only for queued tracks that are cacheable and not
	    					// live streams. The setting was read once, before the loop.
	    					if(cachePreloadEnabled
	    							&& cacheStatus == CacheState.QUEUED)
	    					{
	    						if(track.isCacheable())
	    						{
	    							TrackType quality = track.getType();
	    	        				if(!quality.isLiveStream())
	    							{
	    								activity.audioCacheService.startDownload(track.getUri(), false, false);
	    							}
	    						}
	    					}
	    					else if(cacheStatus == CacheState.PLAYING 
	    							|| cacheStatus == CacheState.STREAMING)
	    					{
	    						// This stop step runs before the current-item block, so a stale
	    						// PLAYING or STREAMING track is stopped, while the current one is
	    						// then given its live state.
	    						if(!commonItemsPresent
	    								|| !isCurrentItem)
	    						{
	    							activity.audioCacheService.setStatus(trackId, CacheState.STOPPED);
	    							listChanged = true;
	    						}
	    					}
						}
						// This block sits outside the isTracked test. A current track that is
						// neither playing nor paused keeps its earlier status.
						if(commonItemsPresent
								&& isCurrentItem)
						{
							if(activity.audioService.isPlaying())
	    					{
								if(activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(trackId, CacheState.STREAMING);
	        						listChanged = true;
								}
								else
								{
									activity.audioCacheService.setStatus(trackId, CacheState.PLAYING);
	        						listChanged = true;
								}
	    					}
	    					else if(activity.audioService.isPaused())
	    					{
	    						activity.audioCacheService.setStatus(trackId, CacheState.PAUSED);
	    						listChanged = true;
	    					}
						}
					}
				}
			}
			else
			{
				// Without a player service only the pinned check runs, and play states are not
				// touched.
				int trackCount = activity.playlist.size(); 
				for(int i = 0; i < trackCount; i++)
				{
					if(this.isCancelled())
					{
						break;
					}
					
					AudioItem track = activity.playlist.getItem(i);
					if(track != null)
					{
						String trackId = track.getUri();
						
						boolean isTracked = activity.audioCacheService.isTracked(trackId);
						if(isTracked)
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(trackId);
							
							boolean isDownloaded = cacheItem.isDownloaded();
							if(isDownloaded)
							{
								boolean pinned = cacheOfflineEnabled 
										&& activity.isTrackCached(trackId);
								if(pinned == false)
								{
									activity.audioCacheService.setDownloaded(trackId, false);
									listChanged = true;
								}
							}
						}
					}
				}
			}
		}
		else
		{
			if(activity.playlist != null)
			{
			}
		}
		
		return new Boolean(listChanged);
	}
	
	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object result)
	{
		Boolean changed = (Boolean)result;
		// The adapter is notified only when the pass was not cancelled and reported a change.
		if(this.isCancelled() == false)
		{
			if(changed == true)
			{
				BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
				if(listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
