package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task for updating cache service about the states of the items in the playlist.
 * Checks for state changes and updates the list display if there are any.
 */
final class SecondCacheStateUpdateTask extends AsyncTask {

	/** Reference to the host component. */
	Audio63643 audio;


	@Override
	protected final void onCancelled() {
	}


	@Override
	protected final Object doInBackground(Object[] params) {
		boolean isChange = false;
		String itemKey;
		AudioItem activeItem;
		AudioItem playlistItem;
		Playlist currentPlaylist;
		CacheItem cacheItem;
		CacheState state;
		boolean isCacheEnabled;
		boolean isQueueEnabled;
		boolean isInPlaylist;
		boolean isActiveItem;

		if (audio.playlist == null || audio.cacheService == null) {
			return new Boolean(isChange);
		}

		isCacheEnabled = CacheSettings.isCacheEnabled();
		isQueueEnabled = CacheSettings.isPrefetchEnabled();
		if (audio.playerService != null) {
			currentPlaylist = audio.playerService.getPlaylist();
			isInPlaylist = audio.playlist.isSamePlaylist(currentPlaylist);
			activeItem = isInPlaylist ? audio.playerService.getCurrentItem() : AudioItem.empty();
			for (int index = 0, total = audio.playlist.size(); index < total; index++) {
				if (isCancelled()) {
					break;
				}

				playlistItem = audio.playlist.getItem(index);
				if (playlistItem == null) {
					continue;
				}

				itemKey = playlistItem.getUri();
				isActiveItem = playlistItem.isSameAs(activeItem);
				// First, handle every audio item known to the cache service.

				if (audio.cacheService.isTracked(itemKey)) {

					cacheItem = audio.cacheService.getItem(itemKey);
					// A track shown as downloaded whose cache is missing (or caching is off)
					// is marked as not downloaded.
					if (cacheItem.isDownloaded() && !(isCacheEnabled && audio.isTrackCached(itemKey))) {
						audio.cacheService.setDownloaded(itemKey, false);
						isChange = true;
					}

					state = cacheItem.getState();
					if (isQueueEnabled && state == CacheState.QUEUED) {
						// Restart the download of a queued local item whose source is no longer valid.
						if (playlistItem.isCacheable()) {
							if (!playlistItem.getType().isLiveStream()) {
								audio.cacheService.startDownload(playlistItem.getUri(), false, false);
							}
						}
					} else {
						if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
							// Ensure that an item shown 'playing' is actually being played otherwise stop it
							if (!isInPlaylist || !isActiveItem) {
								audio.cacheService.setStatus(itemKey, CacheState.STOPPED);
								isChange = true;
							}
						}
					}
				}

				// Then, check the state of the currently playing track for further changes (if any)
				if (isInPlaylist) {
					if (isActiveItem) {
						if (audio.playerService.isPlaying()) {
							if (audio.playerService.isStreaming()) {
								audio.cacheService.setStatus(itemKey, CacheState.STREAMING);
								isChange = true;
							} else {
								audio.cacheService.setStatus(itemKey, CacheState.PLAYING);
								isChange = true;
							}
						} else if (audio.playerService.isPaused()) {
							audio.cacheService.setStatus(itemKey, CacheState.PAUSED);
							isChange = true;
						}
					}
				}
			}

		} else {
			// Without the player service only the downloaded flags are checked.

			for (int index = 0, total = audio.playlist.size(); index < total; index++) {
				if (isCancelled()) {
					break;
				}

				playlistItem = audio.playlist.getItem(index);
				if (playlistItem == null) {
					continue;
				}

				itemKey = playlistItem.getUri();
				if (audio.cacheService.isTracked(itemKey)) {

					cacheItem = audio.cacheService.getItem(itemKey);
					// A track shown as downloaded whose cache is missing (or caching is off)
					// is marked as not downloaded.
					if (cacheItem.isDownloaded()) {
						if (!(isCacheEnabled && audio.isTrackCached(itemKey))) {
							audio.cacheService.setDownloaded(itemKey, false);
							isChange = true;
						}
					}
				}
			}
		}

		return new Boolean(isChange);
	}


	@Override
	protected final void onPostExecute(Object result) {
		Boolean isChange;
		BaseAdapter baseAdapter;

		isChange = (Boolean) result;
		if (!isCancelled() && isChange) {
			baseAdapter = (BaseAdapter) audio.getListAdapter();
			if (baseAdapter != null) {
				baseAdapter.notifyDataSetChanged();
			}
		}
	}
}
