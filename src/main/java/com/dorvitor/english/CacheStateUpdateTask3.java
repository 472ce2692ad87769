package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Task for updating cache service about the states of the items in the playlist.
 * Checks for state changes and updates the list display if there are any.
 */
final class CacheStateUpdateTask3 extends AsyncTask {

	/** Reference to the host component. */
	PlayerActivityV1 audio;


	@Override
	protected final void onCancelled() {
	}


	/**
	 * Runs off the UI thread. Returns Boolean true when any cache state was changed, so
	 * onPostExecute knows whether to redraw the list. The result is never null.
	 */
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

		// With no playlist or no cache service there is nothing to compare, so the task reports no
		// change.
		if (audio.playlist == null || audio.cacheService == null) {
			return new Boolean(isChange);
		}

		isCacheEnabled = CacheSettings.isCacheEnabled();
		isQueueEnabled = CacheSettings.isQueueEnabled();
		if (audio.playerService != null) {
			currentPlaylist = audio.playerService.getPlaylist();
			isInPlaylist = audio.playlist.contains(currentPlaylist);
			// If the player's playlist is not part of the shown one, AudioItem.none() is used, so
			// no row matches as the active track.
			activeItem = isInPlaylist ? audio.playerService.getCurrentItem() : AudioItem.none();
			for (int index = 0, total = audio.playlist.size(); index < total; index++) {
				// Cancellation is checked once per item. Changes already made to earlier items
				// stay in place.
				if (isCancelled()) {
					break;
				}

				playlistItem = audio.playlist.getItem(index);
				if (playlistItem == null) {
					continue;
				}

				itemKey = playlistItem.getKey();
				isActiveItem = playlistItem.isSameTrack(activeItem);
				// First, handle every audio item known to the cache service.

				if (audio.cacheService.isTracked(itemKey)) {

					cacheItem = audio.cacheService.getItem(itemKey);
					// A track shown as downloaded whose cache is missing (or caching is off)
					// is marked as not downloaded.
					if (cacheItem.isDownloaded() && !(isCacheEnabled && audio.containsKey(itemKey))) {
						audio.cacheService.setDownloaded(itemKey, false);
						isChange = true;
					}

					state = cacheItem.getState();
					// A queued item takes this branch, so it is never reset to STOPPED below even
					// while not playing.
					if (isQueueEnabled && state == CacheState.QUEUED) {
						// Restart the download of a queued local item whose source is no longer valid.
						if (playlistItem.isLocal()) {
							if (!playlistItem.getSource().isValid()) {
								// Restarting a download does not set isChange, so this alone does
								// not redraw the list.
								audio.cacheService.startDownload(playlistItem.getKey(), false, false);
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
					// This runs after the stop check, so the active track's status is the last one
					// written on each pass. Any playing or paused active track sets isChange every
					// run.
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

				itemKey = playlistItem.getKey();
				if (audio.cacheService.isTracked(itemKey)) {

					cacheItem = audio.cacheService.getItem(itemKey);
					// A track shown as downloaded whose cache is missing (or caching is off)
					// is marked as not downloaded.
					if (cacheItem.isDownloaded()) {
						if (!(isCacheEnabled && audio.containsKey(itemKey))) {
							audio.cacheService.setDownloaded(itemKey, false);
							isChange = true;
						}
					}
				}
			}
		}

		return new Boolean(isChange);
	}


	/**
	 * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
	 * something changed.
	 */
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
