/*
 * Scans every item of the activity's playlist in the background. For each tracked item it clears
 * the downloaded flag when caching is off or the file is no longer cached. When the audio service
 * is bound, it also starts queued downloads, resets stale playing marks and marks the current
 * track. It returns a Boolean that tells onPostExecute whether the list adapter must redraw.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cached track states in line with the current playback state.
final class CacheRefreshTask22 extends AsyncTask 
{
	/**
	 * The constructor leaves this null, so it must be assigned before execute; doInBackground
	 * reads it without a check.
	 */
	Audio63477 audio;
	
	CacheRefreshTask22()
	{
	}
	
	@Override
	protected final Object doInBackground(Object obj[])
	{
		boolean redrawFlag = false;
		if(audio.playlist != null && audio.audioCacheService != null)
		{
			boolean prefPreload = CacheSettings.isCacheEnabled();
			boolean prefOffline = CacheSettings.isPrefetchEnabled();
			if(audio.audioService != null)
			{
				AudioItem currentItem = null;
				boolean currentMatch = false;
				// If the service plays another playlist, currentMatch stays false, so no row is
				// marked playing, streaming or paused below.
				if(audio.playlist.isSamePlaylist(audio.audioService.getPlaylist()))
				{
					currentMatch = true;
					currentItem = audio.audioService.getCurrentItem();
				} else
				{
					currentItem = AudioItem.empty();
				}
				int iterations = audio.playlist.size();
				// isCancelled is checked on each pass, so cancelling stops the scan early; changes
				// already made stay in place.
				for(int i = 0; i < iterations && !isCancelled(); i++)
				{
					AudioItem item = audio.playlist.getItem(i);
					if(item != null)
					{
						String trackKey = item.getUri();
						boolean currentTrack = item.isSameAs(currentItem);
						if(audio.audioCacheService.isTracked(trackKey))
						{
							CacheItem cacheItem = audio.audioCacheService.getItem(trackKey);
							// Example: with preload on, a downloaded track that isCached no longer
							// finds loses its flag. With preload off, every downloaded flag is
							// cleared.
							if(cacheItem.isDownloaded() && (!prefPreload || !audio.isCached(trackKey)))
							{
								audio.audioCacheService.setDownloaded(trackKey, false);
								redrawFlag = true;
							}
							CacheState trackStatus = cacheItem.getState();
							// A queued track starts downloading only when prefetch is on, the item
							// is cacheable and it is not a live stream.
							if(prefOffline && trackStatus == CacheState.QUEUED)
							{
								if(item.isCacheable() && !item.getType().isLiveStream())
									audio.audioCacheService.startDownload(item.getUri(), false, false);
							} else
							if((trackStatus == CacheState.PLAYING || trackStatus == CacheState.STREAMING) && 
							   (!currentMatch || !currentTrack))
							{
								// A PLAYING or STREAMING mark on any row except the service's
								// current track is reset to STOPPED.
								audio.audioCacheService.setStatus(trackKey, CacheState.STOPPED);
								redrawFlag = true;
							}
						}
						// This runs after the reset above, so the current track's state wins. If
						// it is neither playing nor paused, it keeps its earlier status.
						if(currentMatch && currentTrack)
						{
							if(audio.audioService.isPlaying())
							{
								if(audio.audioService.isStreaming())
								{
									audio.audioCacheService.setStatus(trackKey, CacheState.STREAMING);
									redrawFlag = true;
								} else
								{
									audio.audioCacheService.setStatus(trackKey, CacheState.PLAYING);
									redrawFlag = true;
								}
							} else
							if(audio.audioService.isPaused())
							{
								audio.audioCacheService.setStatus(trackKey, CacheState.PAUSED);
								redrawFlag = true;
							}
						}
					}
				}				
			} else
			{
				// With no service bound, only the downloaded flags are brought in line; playback
				// states are left unchanged.
				int iterations = audio.playlist.size();
				for(int i = 0; i < iterations && !isCancelled(); i++)
				{
					AudioItem item = audio.playlist.getItem(i);
					if(item != null)
					{
						String trackKey = item.getUri();
						if(audio.audioCacheService.isTracked(trackKey))
						{
							CacheItem cacheItem = audio.audioCacheService.getItem(trackKey);
							if(cacheItem.isDownloaded() && (!prefPreload || !audio.isCached(trackKey)))
							{
								audio.audioCacheService.setDownloaded(trackKey, false);
								redrawFlag = true;
							}
						}
					}
				}
			}
		}
		return new Boolean(redrawFlag);
	}

	@Override
	protected final void onCancelled()
	{
	}

	@Override
	protected final void onPostExecute(Object obj)
	{
		Boolean needRedraw = (Boolean)obj;
		// A cancelled task never redraws, even when changes were made before the cancel.
		if(!isCancelled())
		{
			if(needRedraw.booleanValue())
			{
				BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
				if(adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}	
}
