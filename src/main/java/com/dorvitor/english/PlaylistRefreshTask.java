/*
 * Runs in the background to bring the cache service's per-track records in line with the
 * activity's playlist, and reports whether anything changed. For each item the cache tracks, it
 * clears the downloaded mark unless caching is enabled and the activity still finds the track
 * cached. When a playback service exists, it also starts queued prefetches, stops entries wrongly
 * marked as playing, and stamps the active item as streaming, playing or paused. The Boolean
 * result decides whether the list is redrawn.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaylistRefreshTask extends AsyncTask {
	
	/**
	 * There is no constructor, so this must be assigned before execute(). doInBackground
	 * dereferences it immediately.
	 */
	Audio63644 activity;
	
	@Override
	protected final Object doInBackground(Object[] params) {
		int i = 0;
		boolean flag = false;
		
		// Without a playlist or a cache service there is nothing to reconcile. The flag stays
		// false and the list is not redrawn.
		if (this.activity.playlist == null || this.activity.cacheService == null) {
			if (this.activity.playlist != null) {
			}
		}
		else {
			boolean removeBadCache = CacheSettings.isCacheEnabled();
			boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();
			if (this.activity.audioService != null) {
				// If the service is playing a different playlist, each item is compared with
				// AudioItem.empty() instead of the current item.
				boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
				AudioItem audioitem;
				if (isCurrentPlaylist) {
					audioitem = this.activity.audioService.getCurrentItem();
				}
				else {
					audioitem = AudioItem.empty();
				}
				int j = this.activity.playlist.size();
				
				// isCancelled() is checked on every iteration, so a cancel stops the scan between
				// items. Changes already made are kept.
				for (i = 0; i < j && !isCancelled(); i++) {
					AudioItem audioitem1 = this.activity.playlist.getItem(i);
					if (audioitem1 != null) {
						String cacheKey = audioitem1.getUri();
						boolean isActiveItem = audioitem1.isSameAs(audioitem);
						if (this.activity.cacheService.isTracked(cacheKey)) {
							CacheItem cacheitem = this.activity.cacheService.getItem(cacheKey);
							if (cacheitem.isDownloaded()) {
								// Clear the cached flag unless the option is set and the entry is still valid
								if (!(removeBadCache && this.activity.isTrackCached(cacheKey))) {
									this.activity.cacheService.setDownloaded(cacheKey, false);
									flag = true;
								}
							}
							CacheState cacheState = cacheitem.getState();
							// With prefetching on, queued entries start downloading. Live streams
							// or non-cacheable items are left alone.
							if(prefetchEnabled && cacheState == CacheState.QUEUED) {
								// With prefetch on, a QUEUED cacheable file starts downloading. A
								// QUEUED live stream or a non-cacheable item stays QUEUED.
								if(audioitem1.isCacheable() && !audioitem1.getType().isLiveStream()) {
									this.activity.cacheService.startDownload(audioitem1.getUri(), false, false);
								}
							}
							else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
								&& (!isCurrentPlaylist || !isActiveItem)) {
								// The entry is marked as playing, but it is not the active item
								this.activity.cacheService.setStatus(cacheKey, CacheState.STOPPED);
								flag = true;
							}
						}
						
						// This runs even for items the cache does not track, calling setStatus on
						// their URI. An active item that is neither playing nor paused keeps its
						// status.
						if (isCurrentPlaylist && isActiveItem) {
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setStatus(cacheKey, CacheState.STREAMING);
									flag = true;
								}
								else {
									this.activity.cacheService.setStatus(cacheKey, CacheState.PLAYING);
									flag = true;
								}
							}
							else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setStatus(cacheKey, CacheState.PAUSED);
								flag = true;
							}
						}
					}
				}
			}
			else {
				// Without a playback service only the downloaded-mark check runs. No item is
				// active, nothing is prefetched and no status changes.
				int j = this.activity.playlist.size();
				
				for (i = 0; i < j && !isCancelled(); i++) {
					AudioItem audioItem = this.activity.playlist.getItem(i);
					if (audioItem != null) {
						String cacheKey = audioItem.getUri();
						if (this.activity.cacheService.isTracked(cacheKey)) {
							CacheItem cacheItem = this.activity.cacheService.getItem(cacheKey);
							if (cacheItem.isDownloaded()) {
								if (!(removeBadCache && this.activity.isTrackCached(cacheKey))) {
									this.activity.cacheService.setDownloaded(cacheKey, false);
									flag = true;
								}
							}
						}
					}
				}
			}
		}
		
		// True means at least one cache record was changed in this run.
		return new Boolean(flag);
	}
	
	@Override
	protected final void onCancelled() {}
	
	@Override
	protected final void onPostExecute(Object obj) {
		Boolean boolean2 = (Boolean)obj;
		// The list is not redrawn if the task was cancelled or nothing changed. A null adapter is
		// tolerated.
		if (!isCancelled() && boolean2.booleanValue()) {
			BaseAdapter baseadapter = (BaseAdapter) activity.getListAdapter();
			if (baseadapter != null)
				baseadapter.notifyDataSetChanged();
		}
	}
}
