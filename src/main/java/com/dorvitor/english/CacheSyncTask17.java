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
		boolean cacheOnlyWhenPlaying = CacheSettings.isCacheOnlyWhenPlaying();
		boolean cacheOverWiFiOnly = CacheSettings.isCacheOverWiFiOnly();

		if (activity.audioService != null) {
			Playlist serviceStack = activity.audioService.getPlaylist();
			// When the activity's playlist is not the service's, no item is treated as current.
			boolean stacksSame = activity.playlist.isSameAs(serviceStack);
			AudioItem currentItem;
			if (stacksSame) {
				currentItem = activity.audioService.getCurrentItem();
			} else {
				currentItem = AudioItem.empty();
			}
			int size = activity.playlist.size();
			// isCancelled is checked on every pass, so cancelling stops the scan between items.
			for (int position = 0; (position < size) && !isCancelled(); position++) {
				AudioItem item = activity.playlist.get(position);
				if (item == null) {
					continue;
				}
				boolean updateIfCached = false;
				String itemHash = item.getHash();
				boolean currentSame = item.isSameAs(currentItem);
				if (activity.audioCacheService.isTracked(itemHash)) {
					CacheItem cache = activity.audioCacheService.getItem(itemHash);
					if (cache.isDownloaded()) {
						// Keep the download only when caching is limited to the playing item and this item is playing
						if (!(cacheOnlyWhenPlaying && activity.isCurrentSortOrderPlaying(itemHash))) {
							activity.audioCacheService.setDownloaded(itemHash, false);
							updateIfCached = true;
						}
					}
					CacheState itemState = cache.getState();
					// With Wi-Fi-only caching, queued auto-download items that are not yet cached
					// are started here.
					if (cacheOverWiFiOnly && (itemState == CacheState.QUEUED)) {
						// Queued for auto download and not cached?
						if (item.isAutoDownload() && (!item.getCacheInfo().isCached())) {
							activity.audioCacheService.startDownload(item.getHash(), false, false);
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
				AudioItem item = activity.playlist.get(position);
				if (item == null) {
					continue;
				}
				boolean updateIfCached = false;
				String itemHash = item.getHash();
				if (activity.audioCacheService.isTracked(itemHash)) {
					CacheItem cacheItem = activity.audioCacheService.getItem(itemHash);
					if (cacheItem.isDownloaded()) {
						// Keep the download only when caching is limited to the playing item and this item is playing
						if (!(cacheOnlyWhenPlaying && activity.isCurrentSortOrderPlaying(itemHash))) {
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
