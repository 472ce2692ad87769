/*
 * Reconciles the cache service's records with the activity's playlist on a background thread. For
 * every tracked playlist item, it clears the downloaded mark when the cached copy cannot be
 * confirmed. When the audio service is connected, it also queues prefetch downloads and syncs the
 * playing, streaming, paused or stopped status with the service's current item. The audio field
 * must be set before execution. The boolean result is passed to onPostExecute, which refreshes the
 * list adapter only when something changed.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask4 extends AsyncTask<Object, Object, Object> {
	Audio63667 audio;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changed = false;
		
		// With no playlist or no cache service, nothing is checked and false is returned.
		if (audio.playlist == null || audio.cacheService == null) {
			if (audio.playlist != null) {
			}
		}
		else {
			boolean autoclean = CacheSettings.isCacheEnabled();
			boolean autoload = CacheSettings.isPrefetchEnabled();
			
			if (audio.audioService != null) {
				boolean playlistMatchesService = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem;
				
				// When the service plays another playlist, currentItem is the empty item, so no
				// entry matches as current.
				if (playlistMatchesService) {
					currentItem = audio.audioService.getCurrentItem();
				}
				else {
					currentItem = AudioItem.empty();
				}
				
				int size = audio.playlist.size();
				
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);
					
					if (item != null) {
						String id = item.getUri();
						boolean itemMatchesCurrentItem = item.isSameAs(currentItem);
						
						if (audio.cacheService.isTracked(id)) {
							CacheItem cacheItem = audio.cacheService.getItem(id);
							
							// The mark is kept only if cache is enabled and isCached confirms the
							// file. With cache disabled, every downloaded mark is cleared.
							if (cacheItem.isDownloaded() && !(autoclean && Audio63667.isCached(audio, id))) {
								audio.cacheService.setDownloaded(id, false);
								changed = true;
							}

							CacheState cacheItemStatus = cacheItem.getState();
							
							if (autoload && cacheItemStatus == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getType().isLiveStream()) {
									audio.cacheService.startDownload(item.getUri(), false, false);
								}
							}
							else if (cacheItemStatus == CacheState.PLAYING || cacheItemStatus == CacheState.STREAMING) {
								// A track still marked playing or streaming is stopped once it is
								// no longer the service's current item.
								if (!playlistMatchesService || !itemMatchesCurrentItem) {
									audio.cacheService.setStatus(id, CacheState.STOPPED);
									changed = true;
								}
							}
						}
						
						// This check runs whether or not the item is tracked by the cache service.
						if (playlistMatchesService && itemMatchesCurrentItem) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.cacheService.setStatus(id, CacheState.STREAMING);
									changed = true;
								}
								else {
									audio.cacheService.setStatus(id, CacheState.PLAYING);
									changed = true;
								}
							}
							else if (audio.audioService.isPaused()) {
								audio.cacheService.setStatus(id, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else {
				int size = audio.playlist.size();
				
				for (int i = 0; i < size && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						String id = item.getUri();
						
						if (audio.cacheService.isTracked(id)) {
							CacheItem cacheItem = audio.cacheService.getItem(id);
							
							if (cacheItem.isDownloaded() && !(autoclean && Audio63667.isCached(audio, id))) {
								audio.cacheService.setDownloaded(id, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		
		return new Boolean(changed);
	}
	
	@Override
	protected final void onCancelled() {}

	@Override
	protected final void onPostExecute(Object o) {
		boolean changed = ((Boolean)o).booleanValue();
		
		// A cancelled task never refreshes the adapter, even if it made changes.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
