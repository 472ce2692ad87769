/*
 * Runs in the background over the activity's playlist, bringing each tracked cache entry into line
 * with the cache settings and with what the audio service is doing, and reports whether anything
 * changed. A downloaded flag not backed by caching being on and the track being cached is dropped.
 * A PLAYING or STREAMING state on any track that is not the current one becomes STOPPED, and the
 * current track of the playing playlist is set to STREAMING, PLAYING or PAUSED. Without an audio
 * service only the downloaded flags are checked. On the UI thread a true result makes the list
 * adapter redraw.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask2 extends AsyncTask {

	protected Object doInBackground (Object[] parameters) {

		boolean changed = false;

		// With no playlist or no cache service there is nothing to reconcile, so the task reports
		// no change.
		if (activity.playlist == null || activity.audioCacheService == null) {
			return new Boolean(changed);
		}

		// Both settings are read once, so every item in this pass is judged against the same
		// values.
		final boolean cacheSettingsProtectFavorites = CacheSettings.isCacheEnabled();
		final boolean cacheSettingsAutoDownload = CacheSettings.isPrefetchEnabled();

		if (activity.audioService != null) {

			final boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
			// When the service holds another playlist the current item is AudioItem.empty();
			// currentTrack is only ever used together with playlistIsPlaying, so its value then
			// has no effect.
			final AudioItem currentAudioItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
			final int size = activity.playlist.size();

			// isCancelled() is checked before each item, so a cancel stops the pass between items;
			// changes already made stay made.
			for (int n = 0; n < size && !isCancelled(); n ++) {

				AudioItem item = activity.playlist.getItem(n);

				if (item != null) {
					final String cacheKey = item.getUri();
					final boolean currentTrack = item.isSameAs(currentAudioItem);

					// Untracked keys skip these cache checks, but the current-track step below
					// still runs for them.
					if (activity.audioCacheService.isTracked(cacheKey)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

						// Example: caching on and the track cached keeps the flag; caching off
						// clears it even for a cached track.
						if (cacheItem.isDownloaded() && !(cacheSettingsProtectFavorites && activity.isCached(cacheKey))) {
							activity.audioCacheService.setDownloaded(cacheKey, false);
							changed = true;
						}

						CacheState state = cacheItem.getState();

						// Only with auto-download on: a queued, cacheable item that is not a live
						// stream has its download started (again).
						if (cacheSettingsAutoDownload && state == CacheState.QUEUED) {
							if (item.isCacheable() && !item.getType().isLiveStream()) {
								activity.audioCacheService.startDownload(item.getUri(), false, false);
							}
						} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
							// Runs before the current-track step, so the current track's state set
							// below wins over this.
							if (!playlistIsPlaying || !currentTrack) {
								activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// changed is set even when the state was already the same, so while the
					// current track plays or is paused every pass ends in a redraw.
					if (playlistIsPlaying && currentTrack) {

						if (activity.audioService.isPlaying()) {

							// Stream playback maps to STREAMING, other playback to PLAYING, pause
							// to PAUSED; any other service state leaves the entry as it is.
							if (activity.audioService.isStreaming()) {

								activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
								changed = true;

							} else {

								activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
								changed = true;

							}

						} else if (activity.audioService.isPaused()) {

							activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
							changed = true;

						}

					}

				}

			}

		} else {

			// Without an audio service no track counts as current, so playback states are left
			// untouched and only downloaded flags are checked.
			final int size = activity.playlist.size();

			for (int n = 0; n < size && !isCancelled(); n ++) {

				AudioItem item = activity.playlist.getItem(n);

				if (item != null) {
					final String cacheKey = item.getUri();

					if (activity.audioCacheService.isTracked(cacheKey)) {
						CacheItem cacheItem = activity.audioCacheService.getItem(cacheKey);

						if (cacheItem.isDownloaded() && !(cacheSettingsProtectFavorites && activity.isCached(cacheKey))) {
							activity.audioCacheService.setDownloaded(cacheKey, false);
							changed = true;
						}
					}
				}

			}

		}

		return new Boolean(changed);
	}

	protected void onPostExecute (Object objectResult) {

		Boolean result = (Boolean)objectResult;

		// Every path of doInBackground returns a Boolean, so the cast holds; a task cancelled
		// after its pass skips the redraw.
		if (!isCancelled() && result.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute for a cancelled
	 * task.
	 */
	protected void onCancelled () {

	}

	/**
	 * Must be set before execute(); doInBackground and onPostExecute dereference it without a null
	 * check.
	 */
	Audio63631 activity;

}
