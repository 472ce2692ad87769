/*
 * Walks the activity's playlist in the background and updates cache-service records to match the
 * offline-cache and prefetch settings and the player's state. Unpinned downloaded tracks are
 * unmarked, and queued tracks may begin downloading. Tracks still playing or streaming but no
 * longer current are stopped, and the current track takes the service's playing, streaming or
 * paused state. The Boolean result tells onPostExecute, on the UI thread, whether to redraw the
 * list.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask6 extends AsyncTask
{
	/**
	 * Null until assigned, and doInBackground reads it with no check, so it has to be set before
	 * execute.
	 */
	Audio63653 activity = null;
	
	@Override
	protected final Object doInBackground(Object[] params)
	{
		boolean listChanged = false;
		
		if(activity.playlist != null
				&& activity.cacheService != null)
		{
			// Both settings are read once per pass, so a change made during a pass takes effect
			// only on the next run.
			boolean cacheOfflineEnabled = CacheSettings.isCacheEnabled();
			boolean cachePreloadEnabled = CacheSettings.isPrefetchEnabled();
			
			if(activity.audioService != null)
			{
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				// If the two playlists differ, currentItem is AudioItem.empty() and every status
				// step tied to the current item is skipped.
				boolean commonItemsPresent = activity.playlist.isSamePlaylist(servicePlaylist);
				AudioItem currentItem = commonItemsPresent ? 
						activity.audioService.getCurrentItem() 
						: AudioItem.empty();
				
		       	int trackCount = activity.playlist.size(); 
				for(int i = 0; i < trackCount; i++)
				{
					// Checked before each track, so a cancelled pass stops partway and keeps the
					// records it already changed.
					if(this.isCancelled())
					{
						break;
					}
						
					AudioItem track = activity.playlist.getItem(i);
					if(track != null)
					{
						String trackId = track.getUri();
						boolean isCurrentItem = track.isSameAs(currentItem);
						
	    				boolean isTracked = activity.cacheService.isTracked(trackId);
						if(isTracked)
						{
							// Only attempt to change cache state if track is defined in the cache service
							CacheItem cacheItem = activity.cacheService.getItem(trackId);
							
							boolean isDownloaded = cacheItem.isDownloaded();
			    			if(isDownloaded)
	    					{
	    						// check if track is specifically pinned
	    						boolean pinned = cacheOfflineEnabled 
	    								&& activity.isFileCached(trackId);
	    						// Example: with offline caching off, pinned is false for every
	    						// track, so each downloaded tracked track is unmarked and
	    						// listChanged becomes true.
	    						if(pinned == false)
	    						{
	    							activity.cacheService.setDownloaded(trackId, false);
	        						listChanged = true;
	    						}
	    					}
	    					
	    					CacheState cacheStatus = cacheItem.getState();
	            			if(cachePreloadEnabled 
	            					&& cacheStatus == CacheState.QUEUED)
	    					{
		    					// auto cache preload is enabled
	    						if(track.isCacheable())
	    						{
	    							TrackType quality = track.getType();
	    	        				if(!quality.isLiveStream())
	    							{
	    								// begin background download for this track
	    	    			 			activity.cacheService.startDownload(track.getUri(), false, false);
	    							}
	    						}
	    					}
	    					else if(cacheStatus == CacheState.PLAYING
	    							|| cacheStatus == CacheState.STREAMING)
	    					{
	    						// any playing or streaming item that is no longer the
	    						//  current item should be set as stopped
	    						if(!commonItemsPresent
	    								|| !isCurrentItem)
		    					{
		    						activity.cacheService.setStatus(trackId, CacheState.STOPPED);
		    						listChanged = true;
		    					}
	    					}
						}
						// This block runs after the stop step and outside the isTracked test. A
						// current track that is neither playing nor paused keeps whatever status
						// it had.
						if(commonItemsPresent
								&& isCurrentItem)
						{
							// any item that matches the current item should be
							//  set as playing
							if(activity.audioService.isPlaying())
	    					{
								if(activity.audioService.isStreaming())
								{
									activity.cacheService.setStatus(trackId, CacheState.STREAMING);
	        						listChanged = true;
								}
								else
								{
									activity.cacheService.setStatus(trackId, CacheState.PLAYING);
	        						listChanged = true;
								}
	    					}
	    					else if(activity.audioService.isPaused())
	    					{
	    						activity.cacheService.setStatus(trackId, CacheState.PAUSED);
	    						listChanged = true;
	    					}
						}
					}
				}
			}
			else
			{
		    	// With no player service, only the pinned check runs and no play state is changed.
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
                		
	    				boolean isTracked = activity.cacheService.isTracked(trackId);
						if(isTracked)
						{
							// Only attempt to change cache state if track is defined in the cache service
							CacheItem cacheItem = activity.cacheService.getItem(trackId);
							
							boolean isDownloaded = cacheItem.isDownloaded();
			    			if(isDownloaded)
	    					{
	    						// check if track is specifically pinned
	    						boolean pinned = cacheOfflineEnabled 
	    								&& activity.isFileCached(trackId);
	    						if(pinned == false)
	    						{
	    							activity.cacheService.setDownloaded(trackId, false);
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
		// The list is redrawn only for an uncancelled pass that changed something.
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
