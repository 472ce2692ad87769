/*
 * Walks the activity's playlist on a background thread and brings each track's cache entry into
 * line with the current cache settings and the player's state. doInBackground returns a Boolean
 * that is true if any entry's downloaded flag or status was changed. onPostExecute then refreshes
 * the list adapter only when that result is true and the task was not cancelled. With a bound
 * audio service it also starts queued prefetches and sets PLAYING, STREAMING, PAUSED or STOPPED
 * statuses; without one it only clears stale downloaded flags.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask24 extends AsyncTask<Object, Object, Object> {
	/**
	 * Has no constructor, so this must be assigned before execute(); doInBackground and
	 * onPostExecute dereference it without a null check.
	 */
	Audio63480 activity;

	@Override
	protected final Object doInBackground(Object[] paramArrayOfObject) {
		boolean bool;
		// If there is no playlist or no cache service, nothing is examined and the result is
		// false.
		if ((activity.playlist != null) && (activity.audioCacheService != null)) {
			// Both settings are read once per run, so a change made while the loop is running only
			// takes effect on the next run.
			boolean bool9 = CacheSettings.isCacheEnabled();
			boolean bool6 = CacheSettings.isPrefetchEnabled();
			if (activity.audioService != null) {
				// bool7 is true only when the activity's playlist matches the one the service
				// holds; only then can an entry count as the current track.
				boolean bool7 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				bool = false;
				// When the playlists differ, the isSameAs checks below compare against
				// AudioItem.empty() rather than the service's current item.
				AudioItem localAudioItem1 = !bool7 ? AudioItem.empty() : activity.audioService
						.getCurrentItem();
				int j = activity.playlist.size();
				int k = 0;
				// isCancelled() is checked before each item, so a cancelled run stops early but
				// keeps the changes it has already made.
				while ((k < j) && (!isCancelled())) {
					AudioItem localAudioItem2 = activity.playlist.getItem(k);
					if (localAudioItem2 != null) {
						String str = localAudioItem2.getUri();
						boolean bool8 = localAudioItem2.isSameAs(localAudioItem1);
						// Only tracked URIs go through cache reconciliation; an untracked item
						// still reaches the playback-status block below.
						if (activity.audioCacheService.isTracked(str)) {
							CacheItem localCacheItem = activity.audioCacheService
									.getItem(str);
							// A downloaded entry is marked as not downloaded when caching is off
							// or isCached returns false for its source.
							if ((localCacheItem.isDownloaded())
									&& ((!bool9) || (!activity.isCached(str))))
							{
								activity.audioCacheService.setDownloaded(str, false);
								bool = true;
							}
							// The state is read from the entry fetched before setDownloaded, so it
							// is read from that earlier object.
							CacheState localCacheState = localCacheItem.getState();
							// With prefetch on, a QUEUED entry starts downloading only if the item
							// is cacheable and not a live stream; otherwise nothing happens, and
							// the STOPPED branch is skipped too.
							if ((bool6) && (localCacheState == CacheState.QUEUED)) {
								if ((localAudioItem2.isCacheable())
										&& (!localAudioItem2.getType().isLiveStream()))
									activity.audioCacheService.startDownload(
											localAudioItem2.getUri(), false, false);
							} else if (((localCacheState == CacheState.PLAYING)
									|| (localCacheState == CacheState.STREAMING))
									&& ((!bool7) || (!bool8))) {
								// A PLAYING or STREAMING entry that is not the current item of the
								// shared playlist is reset to STOPPED.
								activity.audioCacheService.setStatus(str,
										CacheState.STOPPED);
								bool = true;
							}
						}

						// For the current item, the status follows the service: STREAMING or
						// PLAYING while playing, PAUSED when paused, and unchanged in any other
						// state.
						if ((bool7) && (bool8)) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(str,
											CacheState.STREAMING);
									bool = true;
								} else {
									activity.audioCacheService.setStatus(str,
											CacheState.PLAYING);
									bool = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(str,
										CacheState.PAUSED);
								bool = true;
							}
						}
					}

					k++;
				}
			} else {
				// Without an audio service only the downloaded flag is checked: tracked,
				// downloaded entries are unmarked when caching is off or isCached fails.
				int i = activity.playlist.size();
				int m = 0;
				bool = false;
				while ((m < i) && (!isCancelled())) {
					AudioItem localAudioItem3 = activity.playlist.getItem(m);
					if (localAudioItem3 != null) {
						String str3 = localAudioItem3.getUri();
						if ((activity.audioCacheService.isTracked(str3))
								&& (activity.audioCacheService.getItem(str3).isDownloaded())
								&& ((!bool9) || (!activity.isCached(str3)))) {
							activity.audioCacheService.setDownloaded(str3, false);
							bool = true;
						}
					}

					m++;
				}
			}
		} else {
			bool = false;
			if (activity.playlist != null) {
				bool = false;
			}
		}

		// The boxed flag is what onPostExecute receives; for example, a single stale download on a
		// run with caching off gives true.
		return new Boolean(bool);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object paramObject) {
		Boolean localBoolean = (Boolean) paramObject;
		// Unboxing a null would throw, but doInBackground always returns a Boolean; the adapter is
		// refreshed only on true and only if it exists.
		if ((!isCancelled()) && (localBoolean)) {
			BaseAdapter localBaseAdapter = (BaseAdapter) activity
					.getListAdapter();
			if (localBaseAdapter != null)
				localBaseAdapter.notifyDataSetChanged();
		}
	}
}
