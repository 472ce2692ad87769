/*
 * Reconciles the cache service's records with the activity's playlist on a background thread, then
 * refreshes the list adapter if anything changed. The player field must be set before execute,
 * because it is read without a null check. When an audio service is present, the task also marks
 * the item now playing as streaming, playing or paused, and stops stale playing entries. Without a
 * service, it only drops download marks for items that are no longer cached.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask3 extends AsyncTask {
	Audio63620 player;
	
	@Override
	protected final Object doInBackground(Object[] arg0) {
		boolean dirty = false;

		if (player.playlist != null && player.cacheService != null) {
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isPrefetchEnabled();
			
			if (player.audioService != null) {
				// Matching against the current item applies only when the service holds this same
				// playlist. Otherwise an empty item is compared, so no entry counts as playing.
				boolean isCurrentPlaylist = player.playlist.isSamePlaylist(player.audioService.getPlaylist());
				AudioItem nowPlaying = (isCurrentPlaylist) ? player.audioService.getCurrentItem() : AudioItem.empty();
				int playlistSize = player.playlist.size();
				
				for (int i = 0; i < playlistSize; i++) {					
					// Cancellation is checked before each item, so a cancelled run stops mid-list
					// with whatever dirty flag it has reached.
					if (isCancelled())
						break;
					
					AudioItem item = player.playlist.getItem(i);
					
					if (item != null) {
						String id = item.getUri();
						boolean isPlaying = item.isSameAs(nowPlaying);
						
						if (player.cacheService.isTracked(id)) {
							CacheItem cached = player.cacheService.getItem(id);
							
							if (cached.isDownloaded()) {
								// This reduces to !keepCached || !isCached(id), so a downloaded
								// mark is dropped when caching is off or the file is gone.
								if (!keepCached || (keepCached && !player.isCached(id))) {
									player.cacheService.setDownloaded(id, false);
									dirty = true;
								}
							}
							
							CacheState state = cached.getState();

							// A queued item starts downloading only when prefetch is on, the item
							// is cacheable and it is not a live stream.
							if (autoDownload && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getType().isLiveStream())
									player.cacheService.startDownload(item.getUri(), false, false);
							} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
								// A PLAYING or STREAMING entry is stopped unless it is the item
								// now playing from this playlist.
								if (!isCurrentPlaylist || !isPlaying) {
									player.cacheService.setStatus(id, CacheState.STOPPED);
									dirty = true;
								}
							}
						}
						
						// This runs for tracked and untracked items alike. A service that is
						// neither playing nor paused leaves the status unchanged.
						if (isCurrentPlaylist && isPlaying) {
							if (player.audioService.isPlaying()) {
								if (player.audioService.isStreaming()) {
									player.cacheService.setStatus(id, CacheState.STREAMING);
									dirty = true;
								} else {
									player.cacheService.setStatus(id, CacheState.PLAYING);
									dirty = true;
								}
							} else if (player.audioService.isPaused()) {
								player.cacheService.setStatus(id, CacheState.PAUSED);
								dirty = true;
							}
						}
					}
				}
			} else {
				int playlistSize = player.playlist.size();
				
				for (int i = 0; i < playlistSize; i++) {
					if (isCancelled())
						break;
					
					AudioItem item = player.playlist.getItem(i);
					
					if (item != null) {
						String id = item.getUri();
						
						if (player.cacheService.isTracked(id)) {
							CacheItem cached = player.cacheService.getItem(id);
							
							if (cached.isDownloaded()) {
								if (!keepCached || (keepCached && !player.isCached(id))) {
									player.cacheService.setDownloaded(id, false);
									dirty = true;
								}
							}
						}
					}
				}
			}
		} else {
			dirty = false;
		}
		
		return new Boolean(dirty);
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		Boolean dirty = (Boolean)result;
		
		// The adapter refresh runs on the UI thread, and only for runs that were not cancelled and
		// changed something.
		if (!isCancelled()) {
			if (dirty) {
				BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
				
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected final void onCancelled() {
		// Do nothing, as onPostExecute is not normally called after cancel()
	}
}
