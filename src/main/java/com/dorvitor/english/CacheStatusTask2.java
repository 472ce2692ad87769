/*
 * Walks the activity's playlist off the UI thread and keeps the cache service's entries in step
 * with the cache settings and the playback service. It drops downloaded flags the retain rule does
 * not keep, starts queued downloads when prefetch is enabled, and marks the service's current
 * item. onPostExecute refreshes the list only when something changed. activity must be set before
 * the task is executed, since doInBackground dereferences it directly.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStatusTask2 extends AsyncTask {
	Audio63478 activity;

	@Override
	protected final Object doInBackground(Object [] params) {
		boolean changed = false;
  
		// If either the playlist or the cache service is missing, nothing runs and false is
		// returned.
		if (activity.playlist != null && activity.audioCacheService != null) {
			final boolean retainEnabled = CacheSettings.isCacheEnabled();
			final boolean queuedEnabled = CacheSettings.isPrefetchEnabled();
		
			// When no playback service is bound, only the downloaded flag is reconciled.
			if (activity.audioService == null) {
				final int playlistSize = activity.playlist.size();
				
				for (int position = 0; position < playlistSize && !isCancelled(); position++) {
					final AudioItem item = activity.playlist.getItem(position);
					
					if (item != null) {
						final String key = item.getUri();
					
						// The flag survives only if retain is on and isCached(key) is true. For
						// example, retain on but not cached still clears it.
						if (activity.audioCacheService.isTracked(key) && activity.audioCacheService.getItem(key).isDownloaded()
								&& !(retainEnabled && activity.isCached(key))) {
							activity.audioCacheService.setDownloaded(key, false);
							changed = true;							
						}
					}
				}
			}
			else {
				final boolean mayBePlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				final AudioItem audioItem = (mayBePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
				final int playlistSize = activity.playlist.size();
				
				for (int position = 0; position < playlistSize && !isCancelled(); position++) {
					final AudioItem item = activity.playlist.getItem(position);
					
					if (item == null) {
						continue;
					}
					
					final String key = item.getUri();
					final boolean isPlaying = item.isSameAs(audioItem);
					
					if (activity.audioCacheService.isTracked(key)) {
		 		 		final CacheItem cacheItem = activity.audioCacheService.getItem(key);
		 		 		
		 		 		if (cacheItem.isDownloaded() && !(retainEnabled && activity.isCached(key))) {
							activity.audioCacheService.setDownloaded(key, false);
							changed = true;							
		 		 		}
		 		 		
		 		 		final CacheState cacheState = cacheItem.getState();
		 		 		
		 		 		// Queued entries are downloaded only with prefetch on, and only for
		 		 		// cacheable items that are not live streams.
		 		 		if (queuedEnabled && cacheState == CacheState.QUEUED) {
		 		 			if (item.isCacheable() && !item.getType().isLiveStream()) {
								activity.audioCacheService.startDownload(item.getUri(), false, false);								
							}
		 		 		}
		 		 		else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
			 		 		// Any entry left as PLAYING or STREAMING becomes STOPPED unless it is
			 		 		// the current item of the service's matching playlist.
			 		 		if (!mayBePlaying || !isPlaying) {
								activity.audioCacheService.setStatus(key, CacheState.STOPPED);
								changed = true;							
			 		 		}
		 		 		}
					}
		 		 
					// Only the matching current item gets a fresh state: STREAMING or PLAYING
					// while playing, PAUSED when paused.
					if (mayBePlaying && isPlaying) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setStatus(key, CacheState.STREAMING);
								changed = true;							
							}
							else {
								activity.audioCacheService.setStatus(key, CacheState.PLAYING);
								changed = true;														
							}
				 		}
				 		else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setStatus(key, CacheState.PAUSED);
							changed = true;							
				 		}					
					}
				}		
			}
		}
  
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		final Boolean changed = (Boolean)result;
		
		// Nothing is refreshed after cancellation or when no entry changed.
		if (!isCancelled() && changed) {
			final BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
			
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
