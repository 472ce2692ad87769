package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same sync as CacheSyncTask19 for Audio63482, using the cache service's isCached. The Boolean result
 * tells onPostExecute whether to redraw.
 */
final class CacheSyncAltTask extends AsyncTask {

	/* (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected Object doInBackground(Object... arg0) {
		boolean modified = false;
		
		// Without both a playlist and a cache service nothing is synced, and false is always
		// returned.
		if (audio.playlist != null && audio.cacheService != null) {
			// Run cache settings checks.
			boolean keepCached = CacheSettings.isCacheEnabled();
			boolean enableQueue = CacheSettings.isPrefetchEnabled();
			
			// Sync cache state with playlist according to audio state flags.
			if (audio.audioService != null) {
				boolean isPlaylistPlaying = audio.playlist.isSamePlaylist(
						audio.audioService.getPlaylist());
				// The empty item stands in when another playlist is playing, so no item here
				// counts as current.
				AudioItem playingItem = isPlaylistPlaying ?
						audio.audioService.getCurrentItem() : AudioItem.empty();
				
				// isCancelled is checked on each pass; stopping early keeps the entries already
				// changed.
				for (int i = 0, count = audio.playlist.size(); i < count && !isCancelled(); ++i) {
					AudioItem item = audio.playlist.getItem(i);
					
					if (item != null) {
						String trackPath = item.getUri();
						boolean isPlaying = item.isSameAs(playingItem);
						
						// Update error and queue states.
						if (audio.cacheService.isTracked(trackPath)) {
							CacheItem cacheItem = audio.cacheService.getItem(trackPath);
							// Clear the error flag unless the track is kept cached while playing.
							if (cacheItem.isDownloaded()) {
								if (!keepCached || !audio.cacheService.isCached(
										trackPath)) {
									audio.cacheService.setDownloaded(trackPath, false);
									modified = true;
								}
							}
							CacheState cacheState = cacheItem.getState();
							// A queued track never reaches the stop branch below, since that
							// branch is an else-if.
							if (enableQueue && cacheState == CacheState.QUEUED) {
								// Start caching queued track as needed.
								if (item.isCacheable() && !item.getType().isLiveStream()) {
									// Starting a cache does not set modified, so the adapter is
									// not refreshed for it alone.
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
									// modified is true whenever it plays or is paused.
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
							if (cacheItem.isDownloaded() && (!keepCached || !audio.cacheService.isCached(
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
		
		// A cancelled task skips the redraw even if entries were changed before cancellation.
		if (!isCancelled()) {
			if (modified.booleanValue()) {
					BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
			}
		}
	}
	
	Audio63482 audio;
}
