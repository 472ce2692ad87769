/*
 * Walks the primary activity's playlist on a background thread and brings each tracked cache entry
 * into line with the disk and the player. It clears downloaded flags when caching is off or the
 * file is gone, and starts queued downloads when prefetch is on. It also stops entries marked
 * playing that are not the service's current item, and marks the current item as playing,
 * streaming or paused. The loop checks isCancelled before each item, and onPostExecute refreshes
 * the list only when something changed.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/* Delegate a long-running cache state refresh query to an asynchronous 
 * task to keep the UI smooth (primary activity).
 */
final class PrimaryCacheStateRefreshTask extends AsyncTask<Object, Integer, Object> {
	/**
	 * This must be set before the task runs; doInBackground reads it with no null check.
	 */
	Audio63504 activity;
	
	@Override
	protected final Object doInBackground(Object[] objects) {
		boolean modified = false;
		if ((activity.playlist != null) && (activity.audioCacheService != null)) {
			/* With an active audio service, the cached track status 
			 * is matched to the player's state...
			 */
			boolean deleteOld = CacheSettings.isCacheEnabled();
			// When prefetch is off, QUEUED entries fall through to the playing/streaming check,
			// which they fail, so they are left untouched.
			boolean processQueue = CacheSettings.isPrefetchEnabled();
			if (activity.audioService != null) {
				boolean isServicePlaylist = 
					activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// If the service plays another playlist, the empty item is compared instead;
				// currentItem only takes effect when isServicePlaylist is true.
				AudioItem serviceItem = (isServicePlaylist == true) ? 
					activity.audioService.getCurrentItem() : AudioItem.empty();
				int playlistItems = activity.playlist.size();
				for (int i = 0; (i < playlistItems) && (isCancelled() == false); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String itemId = item.getUri();
						boolean currentItem = (item.isSameAs(serviceItem) == true);
						if (activity.audioCacheService.isTracked(itemId) == true) {
							CacheItem cached = activity.audioCacheService.getItem(itemId);
							// Example: with caching enabled and the file still present, the flag
							// stays; with caching disabled, the flag is cleared even if the file
							// exists.
							if ((cached.isDownloaded() == true) && 
								((deleteOld == false) || (activity.isCached(itemId) == false))) {
								activity.audioCacheService.setDownloaded(itemId, false);
								modified = true;
							}
							CacheState status = cached.getState();
							// A queued entry that is not cacheable or is a live stream stays
							// queued; starting a download does not set modified.
							if ((processQueue == true) && (status == CacheState.QUEUED)) {
								if ((item.isCacheable() == true) && (item.getType().isLiveStream() == false)) {
									activity.audioCacheService.startDownload(item.getUri(), false, false);
								}
							} else if ((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) {
								// An entry still marked PLAYING or STREAMING is reset to STOPPED
								// unless it is the item the service is on, which the next block
								// then restamps.
								if ((isServicePlaylist == false) || (currentItem == false)) {
									activity.audioCacheService.setStatus(itemId, CacheState.STOPPED);
									modified = true;
								}
							}
						}
						// This block does not depend on isTracked, so the service's current item
						// gets a status whether or not the cache tracked it.
						if ((isServicePlaylist == true) && (currentItem == true)) {
							if (activity.audioService.isPlaying() == true) {
								if (activity.audioService.isStreaming() == true) {
									activity.audioCacheService.setStatus(itemId, CacheState.STREAMING);
									modified = true;
								} else {
									activity.audioCacheService.setStatus(itemId, CacheState.PLAYING);
									modified = true;
								}
							} else if (activity.audioService.isPaused() == true) {
								activity.audioCacheService.setStatus(itemId, CacheState.PAUSED);
								modified = true;
							}
						}
					}
				}
			} else {
				/* Without an active audio service, only the 
				 * downloaded flags can be reset...
				 */
				int playlistItems = activity.playlist.size();
				// Without a player there is nothing to compare states against, so only the
				// downloaded-flag pass runs.
				for (int i = 0; (i < playlistItems) && (isCancelled() == false); ++i) {
					AudioItem item = activity.playlist.getItem(i);
					if (item != null) {
						String itemId = item.getUri();
						if (activity.audioCacheService.isTracked(itemId) == true) {
							CacheItem cached = activity.audioCacheService.getItem(itemId);
							if ((cached.isDownloaded() == true) && 
								((deleteOld == false) || (activity.isCached(itemId) == false))) {
								activity.audioCacheService.setDownloaded(itemId, false);
								modified = true;
							}
						}
					}
				}
			}
		}
		// The boxed flag is handed to onPostExecute, which runs on the UI thread.
		return new Boolean(modified);
	}
	
	@Override
	protected final void onPostExecute(Object data) {
		// Don't update the UI if task was cancelled...
		boolean modified = ((Boolean)data).booleanValue();
		// A cancelled task skips the refresh; the cast assumes the list adapter is a BaseAdapter.
		if ((this.isCancelled() == false) && (modified == true)) {
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected final void onCancelled() {
		
	}
}
