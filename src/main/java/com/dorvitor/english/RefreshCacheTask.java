/*
 * For Audio63459, reconciles the cache service's track records with the playlist in the background
 * and redraws the list afterwards if anything changed. With an audio service it restarts queued
 * downloads when prefetch is on, marks non-current playing or streaming tracks STOPPED, and
 * mirrors the service's play state onto the current track. With no service only downloaded flags
 * are checked. Cancellation ends the loop before the next item.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheTask extends AsyncTask {
    /**
     * Assigned by the caller before execute; doInBackground reads the playlist and services
     * through it.
     */
    Audio63459 audio;
    
    
	@Override
	protected final Object doInBackground(final Object[] params) {
		boolean needsRefresh = false;
		if(audio.playlist != null && audio.cacheService != null) {
			final boolean removeDownloaded = CacheSettings.isCacheEnabled();
			final boolean saveQueued = CacheSettings.isPrefetchEnabled();
			
			if(audio.audioService != null) {
				// curItem is only meaningful when the service plays the same playlist; otherwise
				// it is the empty item and maintainCurItem stays false.
				final boolean maintainCurItem = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				final AudioItem curItem = maintainCurItem ? audio.audioService.getCurrentItem() : AudioItem.empty();
				for(int i = 0, c = audio.playlist.size();
						i < c && !isCancelled(); ++i) {
					final AudioItem item = audio.playlist.getItem(i);
					if(null != item) {
						final String itemKey = item.getUri();
						final boolean isCurItem = item.isSameAs(curItem);
						if(audio.cacheService.isTracked(itemKey)) {
							// Clear the downloaded flag unless the cached file is kept
							final CacheItem cItem = audio.cacheService.getItem(itemKey);
							if(cItem.isDownloaded()) {
								// Keeping the flag needs both caching enabled and the file still
								// cached; if either is false the downloaded flag is cleared and a
								// redraw is requested.
								if(!(removeDownloaded && audio.cacheService.isCached(itemKey))) {
									audio.cacheService.setDownloaded(itemKey, false);
									needsRefresh = true;
								}
							}
							
							final CacheState state = cItem.getState();
							
							// Queued items are downloaded again when queued caches are kept
							if(saveQueued && state == CacheState.QUEUED) {
								if(item.isCacheable()
										&& !item.getType().isLiveStream()) {
									audio.cacheService.startDownload(item.getUri(), false, false);
								}
							} else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// The track is maintained if it is the current track
								if(!maintainCurItem || !isCurItem) {
									audio.cacheService.setStatus(itemKey, CacheState.STOPPED);
									needsRefresh = true;
								}
							}
						}
						
						// But the current track's state must always be maintained
						if(maintainCurItem && isCurItem) {
							// Get the current state
                            if(audio.audioService.isPlaying()) {
                            	// The current track's state comes from the service: playing gives
                            	// STREAMING or PLAYING, paused gives PAUSED, and otherwise the
                            	// record is left as is.
                            	if(audio.audioService.isStreaming()) {
                        			audio.cacheService.setStatus(itemKey, CacheState.STREAMING);
                        			needsRefresh = true;
                            	} else {
                        			audio.cacheService.setStatus(itemKey, CacheState.PLAYING);
                        			needsRefresh = true;
                            	}
                            } else if(audio.audioService.isPaused()) {
                    			audio.cacheService.setStatus(itemKey, CacheState.PAUSED);
                    			needsRefresh = true;
                            }
						}
					}
				}
			} else {
				for(int i = 0, c = audio.playlist.size();
						i < c && !isCancelled(); ++i) {
					final AudioItem item = audio.playlist.getItem(i);
					if(null != item) {
						final String itemKey = item.getUri();
						if(audio.cacheService.isTracked(itemKey)) {
							// Clear the downloaded flag unless the cached file is kept
							final CacheItem cItem = audio.cacheService.getItem(itemKey);
							if(cItem.isDownloaded()) {
								if(!(removeDownloaded && audio.cacheService.isCached(itemKey))) {
									audio.cacheService.setDownloaded(itemKey, false);
									needsRefresh = true;
								}
							}
						}
					}
				}
			}
		}
		return new Boolean(needsRefresh);
	}
	
	@Override
	protected final void onCancelled() {
	}
	
	
	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean bool = (Boolean) result;
		// The list is redrawn only when the task was not cancelled and at least one record
		// changed.
		if(!isCancelled() && bool) {
			// Refresh the track list
			final BaseAdapter trackListAdapter = (BaseAdapter) audio.getListAdapter();
			if(null != trackListAdapter) {
				trackListAdapter.notifyDataSetChanged();
			}
		}
	}
}
