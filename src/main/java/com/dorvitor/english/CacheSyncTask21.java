/*
 * Reconciles the cache service's per-track records for Audio63487's playlist off the UI thread.
 * Every tracked item gets its downloaded flag checked. Only while the playback service is bound
 * are queued items prefetched, stale playing or streaming marks stopped, and the current item
 * given the service's play, stream or pause state. The Boolean result tells onPostExecute whether
 * to refresh the list.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask21 extends AsyncTask {
    /**
     * Must be set before execute(): no constructor assigns it, and doInBackground uses it at once.
     */
    Audio63487 activity;

    @Override
  protected final Object doInBackground(Object args[]) {
        boolean updated = false;
		// Without a playlist or a cache service nothing can change, so false is returned.
		if (this.activity.playlist == null || this.activity.audioCacheService == null) {
			return new Boolean(updated);
		}
		boolean autoDelete = CacheSettings.isCacheEnabled();
		boolean autoDownload = CacheSettings.isPrefetchEnabled();
		if (this.activity.audioService != null) {
			boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
			AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
			int count = this.activity.playlist.size();
			int i = 0;
			// A cancel ends the loop early. Updates already sent to the cache service remain, and
			// no list refresh follows.
			while (i < count && !this.isCancelled()) {
				AudioItem item = this.activity.playlist.getItem(i);
				if (item != null) {
					String key = item.getUri();
					boolean isCurrent = item.isSameAs(currentItem);
					if (this.activity.audioCacheService.isTracked(key)) {
						CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
						// Example: with isCacheEnabled() false, every downloaded item is cleared.
						// With it true, only items that isFileCached reports missing are cleared.
						if (cacheItem.isDownloaded() && (!autoDelete || !this.activity.isFileCached(key))) {
							this.activity.audioCacheService.setDownloaded(key, false);
							updated = true;
						}
						CacheState state = cacheItem.getState();
						if (autoDownload && state == CacheState.QUEUED) {
							if (!item.isCacheable() || item.getType().isLiveStream()) {
								;
							} else {
								this.activity.audioCacheService.startDownload(item.getUri(), false, false);
							}
						} else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
							// Only the current item of the same playlist may keep a playing or
							// streaming mark; any other item is set to STOPPED.
							if (!isSamePlaylist || !isCurrent) {
								this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
								updated = true;
							}
						}
					}
					// This block sits outside the isTracked check, so it also runs for items the
					// cache service does not track.
					if (isSamePlaylist && isCurrent) {
						if (this.activity.audioService.isPlaying()) {
							if (this.activity.audioService.isStreaming()) {
								this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
								updated = true;
							} else {
								this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
								updated = true;
							}
						} else if (this.activity.audioService.isPaused()) {
							this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
							updated = true;
						}
					}
				}
				++i;
			}
		} else {
			int count = this.activity.playlist.size();
			int i = 0;
			while (i < count && !this.isCancelled()) {
				AudioItem item = this.activity.playlist.getItem(i);
				if (item != null) {
					String key = item.getUri();
					if (this.activity.audioCacheService.isTracked(key)) {
						CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
						if (cacheItem.isDownloaded() && (!autoDelete || !this.activity.isFileCached(key))) {
							this.activity.audioCacheService.setDownloaded(key, false);
							updated = true;
						}
					}
				}
				++i;
			}
		}
		return new Boolean(updated);
    }

    @Override
	protected final void onCancelled() {
    }

    @Override
	protected final void onPostExecute(Object obj) {
		Boolean result = (Boolean) obj;
		if (!this.isCancelled() && result.booleanValue()) {
			BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
    }
}
