/*
 * Background task that brings the cache service's records for each playlist item into line with
 * caching settings and the playback service. It then refreshes the list when anything changed. For
 * each item it clears stale downloaded marks, may start queued downloads when prefetch is on, and
 * resets play marks left on items that are not current. The item now playing gets STREAMING,
 * PLAYING or PAUSED. doInBackground returns true whenever a record changed, and onPostExecute uses
 * that to call notifyDataSetChanged.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class InfoLoadTask2 extends AsyncTask {
	
	InfoLoadTask2() {
		// No-op
	}

	/**
	 * Set by the caller after construction; doInBackground dereferences it without a check, so it
	 * must be assigned before execute.
	 */
	Audio63496 audio;

	protected final Object doInBackground(Object[] nothing) {
		String key;
		CacheState cacheState;
		boolean result = false;

		// With no playlist or no cache service there is nothing to reconcile, so it reports no
		// change.
		if (audio.playlist == null || audio.audioCacheService == null) {
			return new Boolean(result);
		} else {
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autoDownload = CacheSettings.isPrefetchEnabled();

			if (audio.audioService != null) {
				boolean isCurrentPlaylist = audio.playlist
						.isSamePlaylist(audio.audioService.getPlaylist());
				// When the service plays a different playlist, an empty item is used so that no
				// entry here counts as current.
				AudioItem currentItem = isCurrentPlaylist ? audio.audioService
						.getCurrentItem() : AudioItem.empty();

				int size = audio.playlist.size();

				// The loop checks isCancelled on each pass so a cancelled task stops early,
				// keeping whatever result was set so far.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						key = item.getUri();
						boolean isCurrentItem = item.isSameAs(currentItem);

						if (audio.audioCacheService.isTracked(key)) {
							CacheItem cacheItem = audio.audioCacheService
									.getItem(key);

							if (cacheItem.isDownloaded()) {
								// A downloaded mark stays only if caching is enabled and isCached
								// confirms the key. For example, with caching off a downloaded
								// item gets setDownloaded(false) and result becomes true.
								if (!(cacheEnabled
										&& Audio63496.isCached(audio, key))) {
									audio.audioCacheService
											.setDownloaded(key, false);
									result = true;
								}
							}

							cacheState = cacheItem.getState();

							if (autoDownload && cacheState == CacheState.QUEUED) {
								// Prefetch starts only cacheable items that are not live streams;
								// other queued items stay queued.
								if (item.isCacheable()
										&& !item.getType().isLiveStream()) {
									audio.audioCacheService.startDownload(item
											.getUri(), false, false);
								}
							} else if (cacheState == CacheState.PLAYING
									|| cacheState == CacheState.STREAMING) {
								// A PLAYING or STREAMING mark on any item other than the current
								// one is reset to STOPPED.
								if (!isCurrentPlaylist || !isCurrentItem) {
									audio.audioCacheService.setStatus(key,
											CacheState.STOPPED);
									result = true;
								}
							}
						}

						// This runs even for untracked keys. If the service is neither playing nor
						// paused, the current item's status is left unchanged.
						if (isCurrentPlaylist && isCurrentItem) {
							if (audio.audioService.isPlaying()) {
								if (audio.audioService.isStreaming()) {
									audio.audioCacheService.setStatus(key,
											CacheState.STREAMING);
									result = true;
								} else {
									audio.audioCacheService.setStatus(key,
											CacheState.PLAYING);
									result = true;
								}
							} else if (audio.audioService.isPaused()) {
								audio.audioCacheService.setStatus(key,
										CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				return new Boolean(result);
			} else {
				// Without a bound playback service only stale downloaded marks are cleared; play
				// states are left untouched.
				for (int i = 0, size = audio.playlist.size(); i < size
						&& !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						key = item.getUri();

						if (audio.audioCacheService.isTracked(key)
								&& audio.audioCacheService.getItem(key)
										.isDownloaded()) {
							if (!(cacheEnabled
									&& Audio63496.isCached(audio, key))) {
								audio.audioCacheService
										.setDownloaded(key, false);
								result = true;
							}
						}
					}
				}

				return new Boolean(result);
			}
		}
	}

	protected final void onCancelled() {
		// No-op
	}

	protected final void onPostExecute(Object result) {
		boolean update = ((Boolean) result).booleanValue();

		// A cancelled run or a run with no change leaves the list as it is.
		if (!isCancelled() && update) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
