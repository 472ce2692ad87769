/*
 * Runs in the background to bring the cache service's per-item records into line with current
 * settings and playback, using each playlist item's URI as the key. It then refreshes the list on
 * the UI thread if any record changed. The downloaded flag is cleared unless keep-cached is on and
 * the file is cached. With an audio service present, queued items may start downloading and the
 * current item's state follows playback. owner must be set before execute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask12 extends AsyncTask
{
	Audio63670 owner;
	
	protected final void onCancelled()
	{
		
	}
	
	protected final Object doInBackground(Object... params)
	{
    	boolean refresh = false;
    	
    	if (owner.playlist == null || owner.cacheService == null)
    	{
			// With no playlist or no cache service, nothing is checked and false is returned, so
			// onPostExecute leaves the list alone.
			return new Boolean(refresh);
    	}
    	
    	int icount = owner.playlist.size();
    	
    	boolean keepCached = CacheSettings.isCacheEnabled();
    	boolean autoDownload = CacheSettings.isPrefetchEnabled();

    	boolean playlistMatch = false;
    	// Stays AudioItem.empty() unless the service holds this same playlist, and only then does
    	// it take the service's current item.
    	AudioItem currentItem = AudioItem.empty();
    	AudioItem iterationItem;
    	AudioItem otherItem;
    	
    	String key;
    	boolean equalItems;
    	
    	if (owner.audioService != null)
    	{
    		playlistMatch = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
    		if (playlistMatch)
    		{
    			currentItem = owner.audioService.getCurrentItem();
    		}
    		
    		for (int i = 0; i < icount; i++)
    		{
    			// Cancellation is checked once per item. AsyncTask then calls onCancelled rather
    			// than onPostExecute, so no refresh follows.
    			if (isCancelled())
    			{
    				break;
    			}
    			
    			iterationItem = owner.playlist.getItem(i);
    			
    			if (iterationItem == null) continue;
    			
    			key = iterationItem.getUri();
    			equalItems = iterationItem.isSameAs(currentItem);
    			
    			if (owner.cacheService.isTracked(key))
    			{
    		
    				CacheItem citem = owner.cacheService.getItem(key);
    				   					
					if (citem.isDownloaded())
					{
						// A saved entry keeps its downloaded flag only when keep-cached is on and
						// its file is cached.
						boolean keep = false;
						if (keepCached)
						{
							keep = owner.isCached(key);
						}
						
						if (!keep)
						{
							owner.cacheService.setDownloaded(key, false);
							refresh = true;
						}		   							
					}
					
					CacheState status = citem.getState();
					// A queued item starts downloading only when prefetch is on and the item is
					// cacheable and not a live stream.
					if (autoDownload  && status == CacheState.QUEUED)
					{
						if (iterationItem.isCacheable() && !iterationItem.getType().isLiveStream())
						{
							owner.cacheService.startDownload(iterationItem.getUri(), false, false);
						}
					}
					else if (status == CacheState.PLAYING || status == CacheState.STREAMING)
					{
						// A playing or streaming mark on any item other than the current item of
						// the service's matching playlist is reset to STOPPED.
						if (!playlistMatch || !equalItems)
						{
							owner.cacheService.setStatus(key, CacheState.STOPPED);
							refresh = true;
						}
					}
				}

    			// This runs even for untracked keys. The current item becomes STREAMING, PLAYING
    			// or PAUSED to match the service, and a service in any other state leaves it
    			// unchanged.
    			if (playlistMatch && equalItems)
    			{
    				if (owner.audioService.isPlaying())
    				{
    					if (owner.audioService.isStreaming())
    					{
        					owner.cacheService.setStatus(key, CacheState.STREAMING);
        					refresh = true;
    					}
    					else
    					{
        					owner.cacheService.setStatus(key, CacheState.PLAYING);
        					refresh = true;
    					}
    				}
    				else if (owner.audioService.isPaused())
    				{
    					owner.cacheService.setStatus(key, CacheState.PAUSED);
    					refresh = true;
    				}
    			}			
    		}
    	}		
    	else
    	{
    		// Without an audio service only the downloaded-flag check runs, so no states change
    		// and no downloads start.
    		for (int i = 0; i < icount; i++)
    		{
    			if (isCancelled())
    			{
    				break;
    			}
    			
    			otherItem = owner.playlist.getItem(i);
    			
    			if (otherItem == null) continue;
    			
    			key = otherItem.getUri();
    			
    			if (owner.cacheService.isTracked(key))
    			{
    				CacheItem citem = owner.cacheService.getItem(key);
					if (citem.isDownloaded())
					{
						boolean keep = false;
						if (keepCached)
						{
							keep = owner.isCached(key);
						}
						
						if (!keep)
						{
							owner.cacheService.setDownloaded(key, false);
							refresh = true;
						}		   							
					}
    			}
    		}
    	}
    	return new Boolean(refresh);
	}
	
	protected final void onPostExecute(Object result)
	{
		Boolean refresh = (Boolean)result;
    	// A cancelled task or a false result leaves the list untouched.
    	if (!isCancelled() && refresh)
    	{
    		BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
    		if (adapter != null)
    		{
    			adapter.notifyDataSetChanged();
    		}
    	}
	}
}
