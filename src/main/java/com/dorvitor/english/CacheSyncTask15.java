/*
 * Reconciles the cache service's per-item records with the activity's playlist off the UI thread,
 * then refreshes the list only if a record changed. doInBackground walks each playlist position in
 * order and clears downloaded flags that the settings don't keep. While a playback service is
 * bound, it also starts prefetches, resets stale play states and stamps the service's current
 * item. Its Boolean result drives onPostExecute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask15 extends AsyncTask
{
	/**
	 * Dereferenced without a null check, so it must be assigned before execute.
	 */
	Audio63465 audio;
	
	@Override
	protected final Object doInBackground(Object... params)
	{
		boolean interfaceUpdated = false;
		
		// If either is null, no record changes and false is returned.
		if (audio.playlist != null && 
		   audio.audioCacheService != null) {

			final boolean fastCleanup = CacheSettings.isCacheEnabled();
			final boolean autoLoadQueue = CacheSettings.isPrefetchEnabled();

			if (audio.audioService != null) {

				int pos = 0;
				// When the service holds another playlist, no item is treated as selected, so
				// every tracked PLAYING or STREAMING mark below gets reset to STOPPED.
				boolean serviceHasSamePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem selectedItem;
				
				if (serviceHasSamePlaylist) {
					selectedItem = audio.audioService.getCurrentItem();		
				} else {
					selectedItem = AudioItem.empty();
				}					

				final int playlistLength = audio.playlist.size();
				AudioItem item;
				
				// Cancellation is checked before each item, so a cancel stops the walk part way.
				while (pos < playlistLength && !isCancelled()) 
				{				
					item = audio.playlist.getItem(pos);

					if (item != null) {
						final String mediaURL = item.getUri();			
						final boolean matchesSelectedItem = item.isSameAs(selectedItem);							

						if (audio.audioCacheService.isTracked(mediaURL)) {

							// A downloaded record keeps its flag only when fastCleanup is on and
							// audio.isCached confirms the URL; with the setting off, every
							// downloaded record is cleared.
							final CacheItem cacheItem = audio.audioCacheService.getItem(mediaURL);

							// eliminate items from the cache that
							// the user doesn't want to keep
							if (cacheItem.isDownloaded() && 		
								!(fastCleanup && audio.isCached(mediaURL))) {

								// clear the downloaded flag so its status looks correct
								audio.audioCacheService.setDownloaded(mediaURL, false);
								interfaceUpdated = true;
							}						

							final CacheState state = cacheItem.getState();
							// Prefetch starts only for queued items that are cacheable and not
							// live streams.
							if (autoLoadQueue && state == CacheState.QUEUED) {
								if (item.isCacheable()) {						
									if (!item.getType().isLiveStream()) {
										audio.audioCacheService.startDownload(item.getUri(), false, false);
									}
								} 								

							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && 
									(!serviceHasSamePlaylist || !matchesSelectedItem)) {

								audio.audioCacheService.setStatus(mediaURL, CacheState.STOPPED);
								interfaceUpdated = true;
							}					
						}				

						// The selected item is stamped STREAMING, PLAYING or PAUSED from the
						// service's live state; if it is neither playing nor paused, its status is
						// left unchanged.
						if (serviceHasSamePlaylist && matchesSelectedItem) {

							if (audio.audioService.isPlaying()) {

								if (audio.audioService.isStreaming()) {

									audio.audioCacheService.setStatus(mediaURL, CacheState.STREAMING);								
									interfaceUpdated = true;

								} else {

									audio.audioCacheService.setStatus(mediaURL, CacheState.PLAYING);
									interfaceUpdated = true;
								}					
							} else if (audio.audioService.isPaused()) {

								audio.audioCacheService.setStatus(mediaURL, CacheState.PAUSED);
								interfaceUpdated = true;
							}
						}
					}
					pos += 1;
				}

			} else {

				// With no playback service bound, only the downloaded-flag cleanup runs and play
				// states are untouched.
				int pos = 0;		
				final int playlistLength = audio.playlist.size();
				AudioItem item;

				while (pos < playlistLength && !isCancelled()) 
				{				
					item = audio.playlist.getItem(pos);		
					if (item != null) {

						final String mediaURL = item.getUri();

						if (audio.audioCacheService.isTracked(mediaURL)) {

							final CacheItem cacheItem = audio.audioCacheService.getItem(mediaURL);

							// eliminate items from the cache that
							// the user doesn't want to keep
							if (cacheItem.isDownloaded() && 
								!(fastCleanup && audio.isCached(mediaURL))) {
								
								// clear the downloaded flag so its status looks correct
								audio.audioCacheService.setDownloaded(mediaURL, false);
								interfaceUpdated = true;
							}
						}
					}
					pos += 1;
				}
			}
		}

		return new Boolean(interfaceUpdated);
	}
	
	@Override
	protected final void onCancelled()
	{
	}
	
	@Override
	protected final void onPostExecute(Object param)
	{
		final Boolean result = (Boolean) param;
		
		// The adapter is notified only when the task was not cancelled and a record changed.
		if (!isCancelled() && result.booleanValue())
		{
			final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}				
	}
}
