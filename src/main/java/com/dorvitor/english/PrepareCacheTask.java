package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task that updates the cache states of the playlist items and refreshes the list display.
 */
final class PrepareCacheTask extends AsyncTask 
{	
	/**
	 * Parent audio instance - must be set before the task is executed.
	 */
	Audio63650 audio;
	

	/**
	 * @see AsyncTask#doInBackground(Object[])
	 */
	@Override
	protected Object doInBackground(final Object[] params) 
	{
		// Stays false when the playlist or cache service is null. The display is then never
		// refreshed.
		boolean updateDisplay = false;
		
		// The audio field must be set before execute, or this dereference throws.
		if ((audio.playlist != null) && (audio.audioCacheService != null))
		{   
			// Get cache settings
			final boolean clearUnused = CacheSettings.isCacheEnabled();
			final boolean cacheQueuedItems = CacheSettings.isPrefetchEnabled();
			
			// Check if the Audio Service is running
			if (audio.audioService != null)
			{
				// If the service plays some other playlist, nowPlaying is the empty item and no
				// entry matches it.
				final boolean audioInPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				
				// Grab current item
				final AudioItem nowPlaying = audioInPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
				
				// Loop through all items in the playlist
				final int size = audio.playlist.size();
				
				// Size is read once. The task checks for cancellation on every item so it can stop
				// early.
				for (int i = 0; (i < size) && !isCancelled(); i++)
				{
					final AudioItem item = audio.playlist.getItem(i);
					
					// Null playlist entries are skipped.
					if (item != null)
					{
						final String key = item.getUri();
						
						// Check if the item reference is currently playing
						final boolean isPlayingAudioItem = item.isSameAs(nowPlaying);
						
						if (audio.audioCacheService.isTracked(key))
						{
							// Get data for the cached item
							final CacheItem checkItem = audio.audioCacheService.getItem(key);
							
							// The in-playlist mark is cleared unless clearUnused is on and
							// isTrackCached(key) holds.
							if (checkItem.isDownloaded() && !(clearUnused && audio.isTrackCached(key)))
							{									
								audio.audioCacheService.setDownloaded(key, false);
								updateDisplay = true;
							}
							
							// State comes from the entry read before setDownloaded ran.
							final CacheState currentState = checkItem.getState();								
							
							// Playlist item is in queue state
							if (cacheQueuedItems && (currentState == CacheState.QUEUED))
							{
								// Clear the cache entry of an encoded item that is not yet decoded
								if (item.isCacheable() && (item.getType().isLiveStream() == false))
								audio.audioCacheService.startDownload(item.getUri(), false, false);
							}
							else if (((currentState == CacheState.PLAYING) || (currentState == CacheState.STREAMING))
								&& (!audioInPlaylist || !isPlayingAudioItem))
							{
								// Stale PLAYING or STREAMING marks on other items become STOPPED.
								// The current item is re-marked below.
								audio.audioCacheService.setStatus(key, CacheState.STOPPED);
								updateDisplay = true;
							}                    	
						}          
						
						// Playlist item is the one being played now
						if (audioInPlaylist && isPlayingAudioItem)
						{
							// Item is being played
							if (audio.audioService.isPlaying())
							{
								// Item is being streamed
								if (audio.audioService.isStreaming())
								{
									// The current item gets STREAMING or PLAYING by source, or
									// PAUSED. If it is neither playing nor paused, its state is
									// kept.
									audio.audioCacheService.setStatus(key, CacheState.STREAMING);
									updateDisplay = true;
								}
								else
								{	
									audio.audioCacheService.setStatus(key, CacheState.PLAYING);
									updateDisplay = true;
								}
							}								
							
							// Item is paused
							else if (audio.audioService.isPaused())
							{									
								audio.audioCacheService.setStatus(key, CacheState.PAUSED);
								updateDisplay = true;										
							}                       
						}
					}
				}
			}
			else
			{
				// Loop through all items in the playlist
				final int size = audio.playlist.size();
				
				// With no audio service bound, only the in-playlist marks are cleared. States stay
				// unchanged.
				for (int i = 0; (i < size) && !isCancelled(); i++)
				{
					final AudioItem item = audio.playlist.getItem(i);
					
					if (item != null)
					{
						final String key = item.getUri();
						
						if (audio.audioCacheService.isTracked(key) && audio.audioCacheService.getItem(key).isDownloaded()
							&& !(clearUnused && audio.isTrackCached(key)))
						{
							audio.audioCacheService.setDownloaded(key, false);
							updateDisplay = true;
						}
					}
				}
			}
		}
    		
		// The boxed flag is unboxed in onPostExecute.
		return new Boolean(updateDisplay);
	}
    
	/**
	 * @see AsyncTask#onPostExecute(Object)
	 */
	@Override
    protected void onPostExecute(final Object result)
	{
		final boolean updateDisplay = ((Boolean) result).booleanValue();
		
		// The list is redrawn only if the task was not cancelled and something changed.
		if (isCancelled() || (updateDisplay == false))
		{}
		else
		{
			// Update the display
			final BaseAdapter baseAdapter = (BaseAdapter)audio.getListAdapter();

			// This runs on the UI thread, so the adapter may be notified directly.
			if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
		}
    }
    
	/**
	 * @see AsyncTask#onCancelled()
	 */
	@Override
    protected void onCancelled()
	{}
}
