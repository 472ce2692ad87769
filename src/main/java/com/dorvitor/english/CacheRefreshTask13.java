/*
 * Reconciles each playlist item's cache record with the cache settings and the playback service
 * off the UI thread, and has the list adapter redraw when a record changed. With no service it
 * only clears the downloaded flag of items that caching no longer keeps. With a service it also
 * starts queued prefetches, stops stale playing or streaming marks and stamps the current item's
 * live state. doInBackground hands a Boolean to onPostExecute, which runs on the UI thread.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask13 extends AsyncTask {
    /**
     * Must be set before the task runs, since every step dereferences it.
     */
    Audio63669 activity;

    @Override
    protected final Object doInBackground(final Object[] unused) {
        final boolean cacheEnabled;
        final boolean prefetchEnabled;
        boolean listChanged;
        // Without a playlist or a cache service no record is touched and false is returned, so no
        // redraw follows.
        if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {

            cacheEnabled = CacheSettings.isCacheEnabled();
            prefetchEnabled = CacheSettings.isPrefetchEnabled();
	        if (this.activity.audioService == null) {
	            int index;
	            int count;
	            listChanged = false;
	            count = this.activity.playlist.size();
	            // isCancelled is checked before each item, so cancellation stops the loop between
	            // items rather than within one.
	            for (index = 0; index < count && !(isCancelled()); index++) {
	                AudioItem item = this.activity.playlist.getItem(index);
	                if (item == null) {
	                    // do nothing
	                } else {
	                    String audioId = item.getUri();
	                    if (!(this.activity.audioCacheService.isCached(audioId))) {
	                        // do nothing
	                    } else {
	                        CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);
	                        // A downloaded record keeps its flag only if caching is on and
	                        // isTrackCached still holds; otherwise the flag is cleared and
	                        // listChanged is set. Records that are not downloaded are skipped.
	                        if (!(cacheItem.isDownloaded())) {
	                            // do nothing
	                        } else if (cacheEnabled && this.activity.isTrackCached(audioId)) {
	                            // do nothing
	                        } else {
	                            this.activity.audioCacheService.setDownloaded(audioId, false);
	                            listChanged = true;
	                        }
	                    }
	                 }
	            }
	        } else {
	            boolean playingOrPaused = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
	            // Items are matched against the service's current item only when both sides hold
	            // the same playlist; otherwise every isSameAs check is made against
	            // AudioItem.empty().
	            AudioItem nowPlaying = playingOrPaused ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
	            int index;
	            int itemCount;
	            listChanged = false;
	            itemCount = this.activity.playlist.size();
	            for (index = 0; index < itemCount && !(isCancelled()); index++) {
	                AudioItem item = this.activity.playlist.getItem(index);
	                if (item == null) {
	                    // do nothing
	                } else {
	                    String audioId = item.getUri();
	                    boolean isCurrent = item.isSameAs(nowPlaying);
	                    // Handle caching
	                    if (!(this.activity.audioCacheService.isCached(audioId))) {
	                        // do nothing
	                    } else {
	                        CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);
	                        boolean cacheFull = cacheItem.isDownloaded();
	                        if (cacheFull) {
	                            if (!(cacheEnabled && this.activity.isTrackCached(audioId))) {
	                                this.activity.audioCacheService.setDownloaded(audioId, false);
	                                listChanged = true;
	                            }
	                        }
	                        CacheState cacheState = cacheItem.getState();
	                        // Prefetch starts only for a queued item that is cacheable and whose
	                        // type is not a live stream.
	                        if (prefetchEnabled && (cacheState == CacheState.QUEUED)) {
		                        if (item.isCacheable()) {
								    if (!(item.getType().isLiveStream())) {
								        this.activity.audioCacheService.startDownload(item.getUri(), false, false);
								    }
								}
	                        } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
	                            // A record still marked playing or streaming is set to STOPPED
	                            // unless it is the service's current item in the shared playlist,
	                            // for example after the service moved on to the next track.
	                            if (!(playingOrPaused)  || !(isCurrent)) {
	                                this.activity.audioCacheService.setStatus(audioId, CacheState.STOPPED);
	                                listChanged = true;
	                            }
	                        }
	                 	}
	                    // Handle play state
	                    if (playingOrPaused && isCurrent) {
	                        // This step follows the stop step, so the current item ends as
	                        // STREAMING, PLAYING or PAUSED. listChanged is set even if the state
	                        // was already that. If the service is neither playing nor paused, the
	                        // record is left alone.
	                        if (this.activity.audioService.isPlaying()) {
	                            if (this.activity.audioService.isStreaming()) {
	                                this.activity.audioCacheService.setStatus(audioId, CacheState.STREAMING);
	                                listChanged = true;
	                            } else {
	                                this.activity.audioCacheService.setStatus(audioId, CacheState.PLAYING);
	                                listChanged = true;
	                            }
	                        } else if (this.activity.audioService.isPaused()) {
	                            this.activity.audioCacheService.setStatus(audioId, CacheState.PAUSED);
	                            listChanged = true;
	                        }
	                    }
	                }
	            }
	        }
        } else {
            listChanged = false;
            if (null != this.activity.playlist) {
            }
        }
        final Boolean result = new Boolean(listChanged);
        return result;
    }

    @Override
    protected final void onCancelled() {

    }

    @Override
    protected final void onPostExecute(final Object parameter) {
        final Boolean flag = (Boolean) parameter;

        // A cancelled task skips the redraw; a true result calls notifyDataSetChanged only when an
        // adapter exists.
        if (!(isCancelled())) {
            if (flag.booleanValue()) {
                final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
