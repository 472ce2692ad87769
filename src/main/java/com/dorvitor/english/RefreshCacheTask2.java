/*
 * Background pass that checks each playlist item's cache record against the file cache and the
 * playback service. It clears stale downloaded flags, starts queued prefetch downloads and sets
 * playback states. It returns whether anything changed so the list can be refreshed.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * audio is dereferenced in both methods without a check and is set by no constructor, so it must
 * be assigned before execute.
 */
final class RefreshCacheTask2 extends AsyncTask { Audio63467 audio;

        protected final Object doInBackground(Object[] args) {
		boolean changed = false;
		if(audio.playlist != null && audio.audioCacheService != null) {
			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();
			// With no bound playback service only downloaded flags are corrected, and no state is
			// set.
			if(audio.audioService == null) {
				final int listSize = audio.playlist.size();
				for(int i = 0; (i < listSize) && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);
					if(item != null) {
						String uri = item.getUri();
						// Reset when caching is off or isTrackCached is false. For example,
						// disabling the cache turns every downloaded record into not downloaded.
						if(audio.audioCacheService.isTracked(uri))
							if(audio.audioCacheService.getItem(uri).isDownloaded() && (!cacheEnabled || !audio.isTrackCached(uri))) {
							audio.audioCacheService.setDownloaded(uri, false); changed = true;
						}
					}
				}
			} else {
				boolean currentIsInContext = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
				AudioItem currentItem;
				// For a different playlist the current item is AudioItem.empty(). Every state
				// check below also tests currentIsInContext, so that comparison never sets a
				// state.
				if(currentIsInContext) currentItem = audio.audioService.getCurrentItem(); else currentItem = AudioItem.empty();
				final int listSize = audio.playlist.size();
				for(int i = 0; (i < listSize) && !isCancelled(); i++) {
					AudioItem item = audio.playlist.getItem(i);
					if(item != null) {
						String uri = item.getUri();
						boolean itemIsCurrent = item.isSameAs(currentItem);
						if(audio.audioCacheService.isTracked(uri)) {
							CacheItem cacheItem = audio.audioCacheService.getItem(uri);
							if(cacheItem.isDownloaded() && (!cacheEnabled || !audio.isTrackCached(uri))) {
								audio.audioCacheService.setDownloaded(uri, false); changed = true;
							}
							CacheState status = cacheItem.getState();
							// A queued item under prefetch skips the STOPPED check. Only a remote
							// audio file (not a live stream) starts downloading.
							if(prefetchEnabled && status == CacheState.QUEUED) {
								if(item.isCacheable() && !item.getType().isLiveStream())
									audio.audioCacheService.startDownload(item.getUri(), false, false);
							} else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!currentIsInContext || !itemIsCurrent)) {
								// A record left PLAYING or STREAMING for an item the service is no
								// longer on goes back to STOPPED.
								audio.audioCacheService.setStatus(uri, CacheState.STOPPED); changed = true;
							}
						}
						// Covers tracked and untracked items alike. While the service plays or
						// pauses, changed is set on every run, so the list is notified each time.
						if(currentIsInContext && itemIsCurrent) {
							if(audio.audioService.isPlaying()) {
								if(audio.audioService.isStreaming()) { audio.audioCacheService.setStatus(uri, CacheState.STREAMING); changed = true; }
								else { audio.audioCacheService.setStatus(uri, CacheState.PLAYING); changed = true; }
							} else if(audio.audioService.isPaused()) { audio.audioCacheService.setStatus(uri, CacheState.PAUSED); changed = true; }
						}
					}
				}
			}
		}
		return new Boolean(changed);
	}

	protected final void onCancelled() {}
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// Nothing is refreshed after a cancel, when nothing changed, or when no adapter is set.
		if(!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
