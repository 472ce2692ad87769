/*
 * Runs in the background and brings each playlist item's cache record into line with the file
 * cache and the playback service. It then refreshes the list when anything changed. doInBackground
 * clears stale downloaded flags and, when the service is bound, starts queued prefetch downloads
 * and sets items to STOPPED, PLAYING, STREAMING or PAUSED. It returns a Boolean that onPostExecute
 * reads.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * audio has no constructor to set it and both methods dereference it, so it must be assigned
 * before execute.
 */
final class CacheSyncTask16 extends AsyncTask { Audio63466 audio;

    protected final Object doInBackground(Object[] args) {
        boolean changed = false;
        // With no playlist or no cache service, nothing is checked and false is returned, so the
        // adapter is not notified.
        if(audio.playlist != null && audio.audioCacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();
             // Compare cache items with playlist items.
            if(audio.audioService == null) {
                final int listSize = audio.playlist.size();
                // Checking isCancelled on each pass lets a cancel stop the walk between items.
                for(int i = 0; (i < listSize) && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if(item != null) {
                        String id = item.getUri();
                        // A record marked downloaded is reset when caching is off or isCachedFile
                        // reports false for it. For example, with the cache disabled every
                        // downloaded record becomes not downloaded.
                        if(audio.audioCacheService.isTracked(id))
                            if(audio.audioCacheService.getItem(id).isDownloaded() && (!cacheEnabled || !audio.isCachedFile(id))) {
                                audio.audioCacheService.setDownloaded(id, false);
                                changed = true;
                            }
                    }
                }
            } else {
                boolean contextMatches = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When the service plays another playlist, AudioItem.empty() is compared instead.
                // Both checks below that set a state also test contextMatches, so that comparison
                // never decides one.
                AudioItem currentItem = (contextMatches) ? audio.audioService.getCurrentItem() : AudioItem.empty();
                final int listSize = audio.playlist.size();
                for(int i = 0; (i < listSize) && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if(item != null) {
                        String id = item.getUri();
                        boolean matchesCurrent = item.isSameAs(currentItem);

                        if(audio.audioCacheService.isTracked(id)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(id);
                            if(cacheItem.isDownloaded() && (!cacheEnabled || !audio.isCachedFile(id))) {
                                audio.audioCacheService.setDownloaded(id, false);
                                changed = true;
                            }
                            CacheState status = cacheItem.getState();

                            // Under prefetch, a QUEUED item never reaches the STOPPED check below.
                            // A download starts only for a remote audio file (not a live stream).
                            if(prefetchEnabled && status == CacheState.QUEUED) {
                                if(item.isCacheable() && !item.getType().isLiveStream())
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                            } else if((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!contextMatches || !matchesCurrent)) {
                                // Reached for a PLAYING or STREAMING record that is not the
                                // service's current item. For example, after playback moves from
                                // item 2 to item 3, item 2's record becomes STOPPED here.
                                audio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // This runs for the current item whether or not it is tracked. changed is
                        // set on every pass while the service plays or pauses, so the adapter is
                        // notified each time.
                        if(contextMatches && matchesCurrent) {
                            // A playing item becomes STREAMING if the service reports streaming,
                            // otherwise PLAYING. A service that is neither playing nor paused
                            // leaves the record untouched.
                            if(audio.audioService.isPlaying()) {
                                if(audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if(audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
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
		// No refresh happens after a cancel or when nothing changed, and none happens if no
		// adapter is set.
		if(!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
			if(adapter != null) adapter.notifyDataSetChanged();
		}
	}
}
