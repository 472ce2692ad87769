package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Runs off the UI thread to align cache entries with the playlist and the player. It returns a
 * Boolean that tells onPostExecute whether the list needs redrawing.
 */
final class CacheSyncTask19 extends AsyncTask {


	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object... arg0) {
		boolean modified = false;

		// Without both a playlist and a cache service there is nothing to sync, and the result is
		// always false.
		if (audio.playlist != null && audio.cacheService != null) {
			// Run cache settings checks.
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean enableQueue = CacheSettings.isPrefetchEnabled();

			// Sync cache state with playlist according to audio state flags.
			if (audio.audioService != null) {
				boolean isPlaylistPlaying = audio.playlist.isSamePlaylist(
						audio.audioService.getPlaylist());
				// AudioItem.empty() is used when the service plays some other playlist, so
				// isSameAs matches no item below.
				AudioItem playingItem = isPlaylistPlaying ?
						audio.audioService.getCurrentItem() : AudioItem.empty();

				// Checking isCancelled on each pass lets a cancelled task stop partway; changes
				// already made to the cache stay in place.
				for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						String trackPath = item.getUri();
						boolean isPlaying = item.isSameAs(playingItem);

						// Update error and queue states.
						if (audio.cacheService.isTracked(trackPath)) {
							CacheItem cacheItem = audio.cacheService.getItem(trackPath);
							// Clear the downloaded flag unless the cached file is kept and present.
							if (cacheItem.isDownloaded()) {
								if (!keepCached || !audio.isTrackCached(
										trackPath)) {
									audio.cacheService.setDownloaded(trackPath, false);
									modified = true;
								}
							}
							CacheState cacheState = cacheItem.getState();
							// A queued track is never also stopped, because the else-if below is
							// reached only for other states.
							if (enableQueue && cacheState == CacheState.QUEUED) {
								// Start caching queued track as needed.
								if (item.isCacheable() && !item.getType().isLiveStream()) {
									// startDownload does not set modified, so this alone does not
									// refresh the adapter.
									audio.cacheService.startDownload(item.getUri(),
											false, false);
								}
							}
							// Stop tracks that are no longer the current one.
							else if ((cacheState == CacheState.PLAYING ||
									cacheState == CacheState.STREAMING) &&
									(!isPlaylistPlaying || !isPlaying)) {
								audio.cacheService.setStatus(trackPath,
										CacheState.STOPPED);
								modified = true;
							}
						}

						// Update state of current track.
						if (isPlaylistPlaying && isPlaying) {
							// Update playback state of current track.
							if (audio.audioService.isPlaying()) {
								// Flag streaming cache state.
								if (audio.audioService.isStreaming()) {
									// The current track's state is rewritten on every run, so
									// modified is true whenever it is playing or paused, even if
									// nothing changed.
									audio.cacheService.setStatus(trackPath, CacheState.STREAMING);
									modified = true;
								}
								// Flag playing state.
								else {
									audio.cacheService.setStatus(trackPath, CacheState.PLAYING);
									modified = true;
								}
							}
							else if (audio.audioService.isPaused()) {
								audio.cacheService.setStatus(trackPath, CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
			}
			// Clear error states if no audio service.
			else {
				for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);

					if (item != null) {
						String trackPath = item.getUri();

						if (audio.cacheService.isTracked(trackPath)) {
							CacheItem cacheItem = audio.cacheService.getItem(trackPath);
							if (cacheItem.isDownloaded() && (!keepCached || !audio.isTrackCached(
									trackPath))) {
								audio.cacheService.setDownloaded(trackPath, false);
								modified = true;
							}
						}
					}
				}
			}
		}
		else {
			if (audio.playlist != null) {
			}
			modified = false;
		}

		return new Boolean(modified);
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onCancelled()
	 */
	@Override
	protected void onCancelled() {
	}

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Object result) {
		Boolean modified = (Boolean)result;

		// A cancelled task leaves the list untouched even if cache entries were already changed.
		if (!isCancelled()) {
			if (modified.booleanValue()) {
				BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	Audio63481 audio;
}
