package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the playlist off the UI thread, aligning each item's cache download flag and status with
 * the player. The result says whether the list needs redrawing.
 */
final class CacheSyncTask17 extends AsyncTask<Object, Object, Object> {
	/**
	 * Must be assigned before execute, because doInBackground dereferences it without a check.
	 */
	Audio63471 activity;

	@Override
	protected final Object doInBackground(Object[] params) {
		// Bail if we don't have necessary objects
		if ((activity.playlist == null) || (activity.audioCacheService == null)) {
			// Returning false makes onPostExecute skip the refresh.
			return new Boolean(false);
		}

		// Keep track if any items have been updated such that loads are necessary
		boolean requiresUpdate = false;

		// Get the cache preferences
		boolean cacheOnlyWhenPlaying = CacheSettings.isCacheEnabled();
		boolean cacheOverWiFiOnly = CacheSettings.isPrefetchEnabled();

		if (activity.audioService != null) {
			Playlist serviceStack = activity.audioService.getPlaylist();
			// When the activity's playlist is not the service's, no item is treated as current.
			boolean stacksSame = activity.playlist.isSamePlaylist(serviceStack);
			AudioItem currentItem;
			if (stacksSame) {
				currentItem = activity.audioService.getCurrentItem();
			} else {
				currentItem = AudioItem.empty();
			}
			int size = activity.playlist.size();
			// isCancelled is checked on every pass, so cancelling stops the scan between items.
			for (int position = 0; (position < size) && !isCancelled(); position++) {
				AudioItem item = activity.playlist.getItem(position);
				if (item == null) {
					continue;
				}
				boolean updateIfCached = false;
				String itemHash = item.getUri();
				boolean currentSame = item.isSameAs(currentItem);
				if (activity.audioCacheService.isTracked(itemHash)) {
					CacheItem cache = activity.audioCacheService.getItem(itemHash);
					if (cache.isDownloaded()) {
						// Keep the download only when the cache is kept and the cached file is there
						if (!(cacheOnlyWhenPlaying && activity.audioCacheService.isCached(itemHash))) {
							activity.audioCacheService.setDownloaded(itemHash, false);
							updateIfCached = true;
						}
					}
					CacheState itemState = cache.getState();
					// With prefetching on, queued cacheable items that are not live streams
					// are started here.
					if (cacheOverWiFiOnly && (itemState == CacheState.QUEUED)) {
						// Queued, cacheable and not a live stream?
						if (item.isCacheable() && (!item.getType().isLiveStream())) {
							activity.audioCacheService.startDownload(item.getUri(), false, false);
						}
					} else if ((itemState == CacheState.PLAYING) || (itemState == CacheState.STREAMING)) {
						// The item was playing or streaming but is no longer the current item
						// of the current audio service stack
						if (!stacksSame || !currentSame) {
							activity.audioCacheService.setStatus(itemHash, CacheState.STOPPED);
							updateIfCached = true;
						}
					}
				}
				// Update playing or streaming status to reflect player status
				if (stacksSame && currentSame) {
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							activity.audioCacheService.setStatus(itemHash, CacheState.STREAMING);
							updateIfCached = true;
						} else {
							activity.audioCacheService.setStatus(itemHash, CacheState.PLAYING);
							updateIfCached = true;
						}
					} else if (activity.audioService.isPaused()) {
						activity.audioCacheService.setStatus(itemHash, CacheState.PAUSED);
						updateIfCached = true;
					}
				}
				if (updateIfCached) {
					requiresUpdate = true;
				}
			}
		} else {
			int size = activity.playlist.size();
			for (int position = 0; (position < size) && !isCancelled(); position++) {
				AudioItem item = activity.playlist.getItem(position);
				if (item == null) {
					continue;
				}
				boolean updateIfCached = false;
				String itemHash = item.getUri();
				if (activity.audioCacheService.isTracked(itemHash)) {
					CacheItem cacheItem = activity.audioCacheService.getItem(itemHash);
					if (cacheItem.isDownloaded()) {
						// Keep the download only when the cache is kept and the cached file is there
						if (!(cacheOnlyWhenPlaying && activity.audioCacheService.isCached(itemHash))) {
							activity.audioCacheService.setDownloaded(itemHash, false);
							updateIfCached = true;
						}
					}
				}
				if (updateIfCached) {
					requiresUpdate = true;
				}
			}
		}

		return new Boolean(requiresUpdate);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object object) {
		Boolean requiresUpdate = (Boolean) object;
		// A cancelled task, or one that changed nothing, skips notifyDataSetChanged.
		if (!isCancelled() && requiresUpdate) {
			BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
