/*
 * Background task that walks the player's playlist and corrects each tracked item's cache record.
 * It clears downloaded flags that should not be kept, starts queued prefetches and resets stale
 * playing states. It then marks the current item as playing, streaming or paused from the playback
 * service. A true result makes onPostExecute refresh the list.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Brings the cache states of the playlist's items in line with playback (Audio63468). */
final class CacheRefreshTask21 extends AsyncTask<Object, Object, Object> {
	/**
	 * Must be assigned before execute, because doInBackground dereferences it without a check.
	 */
	Audio63468 audioPlayer;
	
	@Override protected final Object doInBackground(Object... params) {
		boolean refresh = false;
		
		// With no playlist or no cache service, nothing is checked and false comes back.
		if ((audioPlayer.playlist == null) || (audioPlayer.audioCacheService == null)) {
			return new Boolean(refresh);
		}
		
		boolean cleanupEnabled = CacheSettings.isCacheEnabled();
		
		boolean queueingEnabled = CacheSettings.isPrefetchEnabled();
		
		if (audioPlayer.audioService != null) {
			// When the service holds another playlist, current becomes the empty item, so no entry
			// counts as current.
			boolean listMatches = audioPlayer.playlist.isSamePlaylist(audioPlayer.audioService.getPlaylist());
			AudioItem current = (listMatches ? audioPlayer.audioService.getCurrentItem() : AudioItem.empty());
			int size = audioPlayer.playlist.size();
			
			for (int index = 0; index < size; ++index) {
				// Checked per item, so a cancel stops the walk partway and keeps the changes made
				// so far.
				if (this.isCancelled()) {
					break;
				}
				
				AudioItem item = audioPlayer.playlist.getItem(index);
				if (item == null) {
					continue;
				}
				
				String key = item.getUri();
				boolean isCurrent = item.isSameAs(current);
				
				if (audioPlayer.audioCacheService.isTracked(key)) {
					CacheItem cacheItem = audioPlayer.audioCacheService.getItem(key);
					if (cacheItem.isDownloaded()) {
						// The downloaded flag is only kept for protected items while cleanup is enabled
						boolean keep = false;
						if (cleanupEnabled) {
							keep = audioPlayer.isCached(key);
						}
						if (!keep) {
							audioPlayer.audioCacheService.setDownloaded(key, false);
							refresh = true;
						}
					}
					CacheState state = cacheItem.getState();
					// A queued item starts downloading only with prefetch enabled, and only when
					// it is cacheable and not a live stream.
					if (queueingEnabled && (state == CacheState.QUEUED)) {
						if (item.isCacheable() && !item.getType().isLiveStream()) {
							audioPlayer.audioCacheService.startDownload(item.getUri(), false, false);
						}
					} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
						// A playing or streaming state left on any item other than the current one
						// is reset to STOPPED.
						if (!(listMatches && isCurrent)) {
							audioPlayer.audioCacheService.setStatus(key, CacheState.STOPPED);
							refresh = true;
						}
					}
				}
				
				// Applies even to untracked keys: the current item's state follows the service,
				// and stopped or idle playback leaves it unchanged.
				if (listMatches && isCurrent) {
					if (audioPlayer.audioService.isPlaying()) {
						if (audioPlayer.audioService.isStreaming()) {
							audioPlayer.audioCacheService.setStatus(key, CacheState.STREAMING);
							refresh = true;
						} else {
							audioPlayer.audioCacheService.setStatus(key, CacheState.PLAYING);
							refresh = true;
						}
					} else if (audioPlayer.audioService.isPaused()) {
						audioPlayer.audioCacheService.setStatus(key, CacheState.PAUSED);
						refresh = true;
					}
				}
			}
		} else {
			// Without a playback service, only the downloaded flags are corrected; states stay as
			// they are.
			int size = audioPlayer.playlist.size();
			
			for (int index = 0; index < size; ++index) {
				if (this.isCancelled()) {
					break;
				}
				
				AudioItem item = audioPlayer.playlist.getItem(index);
				if (item == null) {
					continue;
				}
				
				String key = item.getUri();
				
				if (audioPlayer.audioCacheService.isTracked(key)) {
					CacheItem cacheItem = audioPlayer.audioCacheService.getItem(key);
					if (cacheItem.isDownloaded()) {
						boolean keep = false;
						if (cleanupEnabled) {
							keep = audioPlayer.isCached(key);
						}
						if (!keep) {
							audioPlayer.audioCacheService.setDownloaded(key, false);
							refresh = true;
						}
					}
				}
			}
		}
		
		return new Boolean(refresh);
	}
	
	/**
	 * AsyncTask calls this instead of onPostExecute after a cancel, so no list refresh happens.
	 */
	@Override protected final void onCancelled() {
	}
	
	@Override protected final void onPostExecute(Object results) {
		Boolean refresh = (Boolean)results;
		// The adapter is notified only when some record changed during an uncancelled run.
		if (!this.isCancelled() && refresh.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter)audioPlayer.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
