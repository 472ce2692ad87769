package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Walks the activity playlist off the UI thread, syncing cache flags and states with the service.
 * Returns whether any change needs a list refresh.
 */
final class UpdateCacheStateTask extends AsyncTask<Object, Object, Object> {
	/**
	 * Must be set before execute; it is read both in the background and in the UI callback.
	 */
	Audio63630 activity;
	
	@Override
	protected Object doInBackground(Object... params) {
		boolean updateView = false;

		if (activity.playlist != null
				&& activity.audioCacheService != null) {
			// Purge cached items, keeping recently played ones if enabled
			final boolean purgeCache = CacheSettings
					.isCacheEnabled();

			// Queue pre-fetch if enabled
			final boolean preFetch = CacheSettings
					.isPrefetchEnabled();

			// Without the playback service, only cached flags are cleared; play states are left
			// untouched.
			if (activity.audioService != null) {
				// Check for a new current item
				final Playlist svcPlaylist = activity.audioService
						.getPlaylist();
				// The current item counts only when both playlists match. Otherwise hasCurrentItem
				// is false and no play state is refreshed.
				final boolean hasCurrentItem = activity.playlist
						.isSamePlaylist(svcPlaylist);
				final AudioItem currentItem = hasCurrentItem ? activity.audioService
						.getCurrentItem() : AudioItem.empty();

				// Iterate through the playlist and make the necessary
				// changes
				final int listSize = activity.playlist.size();
				// isCancelled is checked per item, so a cancel stops the walk early. Null entries
				// are skipped.
				for (int i = 0; i < listSize && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist
							.getItem(i);

					if (item == null) {
						continue;
					}

					final String itemId = item
							.getUri();
					final boolean isCurrentItem = item
							.isSameAs(currentItem);

					// See if the item exists in the cache
					if (activity.audioCacheService
							.isTracked(itemId)) {
						final CacheItem cacheItem = activity.audioCacheService
								.getItem(itemId);

						// See if the item should be purged
						if (cacheItem.isDownloaded()
								&& !(purgeCache && Audio63630.isCached(activity, itemId))) {
							activity.audioCacheService
									.setDownloaded(itemId, false);
							updateView = true;
						}

						final CacheState state = cacheItem.getState();
						// Pre-fetch queues only QUEUED items that are downloadable and not local.
						if (preFetch && state == CacheState.QUEUED) {
							// Pre-fetch the item if necessary
							if (item.isCacheable() && !item.getType().isLiveStream()) {
								activity.audioCacheService
										.startDownload(item.getUri(),
												false, false);
							}
						} else if (state == CacheState.PLAYING
								|| state == CacheState.STREAMING) {
							// See if the cached state should be stopped
							if ((!hasCurrentItem || !isCurrentItem)) {
								// A PLAYING or STREAMING state on any item other than the current
								// one is reset to STOPPED.
								activity.audioCacheService
										.setStatus(itemId,
												CacheState.STOPPED);

								updateView = true;
							}
						}
					}

					// Refresh the item state if applicable
					if (hasCurrentItem && isCurrentItem) {
						// The current item follows the service: STREAMING or PLAYING while
						// playing, PAUSED when paused. Any other service state leaves it as is.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService
										.setStatus(itemId,
												CacheState.STREAMING);

								updateView = true;
							} else {
								activity.audioCacheService
										.setStatus(itemId,
												CacheState.PLAYING);

								updateView = true;
							}
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService
									.setStatus(itemId,
											CacheState.PAUSED);

							updateView = true;
						}
					}
				}
			} else {
				// Iterate through the playlist and see if any items were
				// cached and need to be cleared
				final int listSize = activity.playlist
						.size();
				for (int i = 0; i < listSize && !isCancelled(); ++i) {
					final AudioItem item = activity.playlist
							.getItem(i);
					if (item == null) {
						continue;
					}

					final String itemId = item
							.getUri();
					if (activity.audioCacheService.isTracked(itemId)
							&& activity.audioCacheService.getItem(itemId).isDownloaded()
							&& !(purgeCache && Audio63630.isCached(activity, itemId))) {
						activity.audioCacheService
								.setDownloaded(itemId, false);
						updateView = true;
					}
				}
			}
		}

		return new Boolean(updateView);
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPostExecute(Object result) {
		final Boolean updateView = (Boolean) result;
		// A cancelled task never touches the adapter; otherwise it is notified only when something
		// changed.
		if (!isCancelled() && updateView) {
			// Notify the visible list adapter which should refresh the views.
			final BaseAdapter adapter = (BaseAdapter) activity
					.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
