/*
 * Walks the screen's playlist off the UI thread and brings each tracked item's cache record in
 * line with the cache settings and the playback service. On the UI thread it then has the list
 * adapter redraw if any record changed. With the service bound, it also marks the current item as
 * streaming, playing or paused. In that case it stops records for other items that are still
 * marked active. Without the service, only downloaded flags are corrected. The loop checks
 * isCancelled before each item, so cancellation stops it early.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask19 extends AsyncTask {
	/**
	 * Must be assigned before execute; doInBackground dereferences it without a null check.
	 */
	Audio63461 audio;

	@Override
	protected final Object doInBackground(Object... params) {
		boolean changed = false;
		if (audio.playlist != null && audio.cacheService != null) {
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isPrefetchEnabled();
			if (audio.playerService != null) {
				boolean samePlaylist = audio.playlist.isSamePlaylist(audio.playerService.getPlaylist());
				// Outside the service's playlist the current item is AudioItem.empty(), and the
				// later samePlaylist tests keep any item from being treated as current.
				AudioItem currentItem = samePlaylist ? audio.playerService.getCurrentItem() : AudioItem.empty();
				int size = audio.playlist.size();
				for (int idx = 0; idx < size && !isCancelled(); idx++) {
					AudioItem item = audio.playlist.getItem(idx);
					if (item != null) {
						String id = item.getUri();
						boolean isCurrent = item.isSameAs(currentItem);
						if (audio.cacheService.isTracked(id)) {
							CacheItem cacheItem = audio.cacheService.getItem(id);
							// Downloaded is cleared unless caching is enabled and the track really
							// is cached; for example, with caching off every downloaded item is
							// reset.
							if (cacheItem.isDownloaded() && !(keepCached && audio.isTrackCached(id))) {
								audio.cacheService.setDownloaded(id, false);
								changed = true;
							}
							CacheState state = cacheItem.getState();
							// A QUEUED item starts a download only when prefetch is on, and only
							// for a cacheable item that is not a live stream. With prefetch off,
							// the else branch does nothing for QUEUED.
							if (autoDownload && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getType().isLiveStream()) {
									audio.cacheService.startDownload(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
									&& (!samePlaylist || !isCurrent)) {
								// PLAYING or STREAMING left on a record that is not the service's
								// current item is reset to STOPPED.
								audio.cacheService.setStatus(id, CacheState.STOPPED);
								changed = true;
							}
						}
						// The current item follows the service: STREAMING or PLAYING while
						// playing, PAUSED when paused, unchanged otherwise. This happens even when
						// the cache service does not track it.
						if (samePlaylist && isCurrent) {
							if (audio.playerService.isPlaying()) {
								if (audio.playerService.isStreaming()) {
									audio.cacheService.setStatus(id, CacheState.STREAMING);
								} else {
									audio.cacheService.setStatus(id, CacheState.PLAYING);
								}
								changed = true;
							} else if (audio.playerService.isPaused()) {
								audio.cacheService.setStatus(id, CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			} else {
				// Without a playback service only the downloaded flags are corrected; playback
				// states are not touched.
				int size = audio.playlist.size();
				for (int idx = 0; idx < size && !isCancelled(); idx++) {
					AudioItem item = audio.playlist.getItem(idx);
					if (item != null) {
						String id = item.getUri();
						if (audio.cacheService.isTracked(id)) {
							CacheItem cacheItem = audio.cacheService.getItem(id);
							if (cacheItem.isDownloaded() && !(keepCached && audio.isTrackCached(id))) {
								audio.cacheService.setDownloaded(id, false);
								changed = true;
							}
						}
					}
				}
			}
		}
		// Boxed so the flag can pass through the untyped AsyncTask result to onPostExecute.
		return new Boolean(changed);
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// Results from a cancelled task are dropped, and the list redraws only when some record
		// changed.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected final void onCancelled() {
	}
}
