/*
 * Brings each AudioBrowser playlist item's cache record into line with the cache settings and the
 * playback service in the background, and tells the list adapter to redraw when something changed.
 * With no service bound, downloaded records lose their downloaded flag unless caching is enabled
 * and AudioBrowser.isAlwaysCached holds. With a service, queued items are also prefetched, stale
 * playing or streaming marks are stopped and the current item is stamped with its live state.
 * doInBackground returns a Boolean for onPostExecute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask11 extends AsyncTask {
    /**
     * Assigned before the task runs; each step reads the playlist and both services through it.
     */
    AudioBrowser activity;

    @Override
    protected final Object doInBackground(final Object[] unused) {
        final boolean cacheEnabled;
        final boolean prefetchEnabled;
        boolean listChanged;
        // With no playlist or no cache service, nothing is checked and false comes back, so the
        // adapter is left as it is.
        if ((this.activity.playlist != null) && (this.activity.audioCacheService != null)) {

            cacheEnabled = CacheSettings.isCacheEnabled();
            prefetchEnabled = CacheSettings.isPrefetchEnabled();
            if (this.activity.audioService == null) {
                int index;
                int count;
                listChanged = false;
                count = this.activity.playlist.size();
                // The loop re-checks isCancelled before every item and stops early if the task was
                // cancelled.
                for (index = 0; index < count && !(isCancelled()); index++) {
                    AudioItem item = this.activity.playlist.get(index);
                    if (item == null) {
                        // do nothing
                    } else {
                        String audioId = item.getId();
                        if (!(this.activity.audioCacheService.isCached(audioId))) {
                            // do nothing
                        } else {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);
                            // A downloaded record stays flagged only when caching is enabled and
                            // AudioBrowser.isAlwaysCached is true for its id; any other downloaded
                            // record is unflagged and the list is marked changed.
                            if (!(cacheItem.isDownloaded())) {
                                // do nothing
                            } else if (cacheEnabled && AudioBrowser.isAlwaysCached(this.activity, audioId)) {
                                // do nothing
                            } else {
                                this.activity.audioCacheService.setDownloaded(audioId, false);
                                listChanged = true;
                            }
                        }
                     }
                }
            } else {
                // isSameAs decides whether the service's current item matters; when the playlists
                // differ, nowPlaying is AudioItem.empty() and isSameItem is checked against it.
                boolean playingOrPaused = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                AudioItem nowPlaying = playingOrPaused ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int index;
                int itemCount;
                listChanged = false;
                itemCount = this.activity.playlist.size();
                for (index = 0; index < itemCount && !(isCancelled()); index++) {
                    AudioItem item = this.activity.playlist.get(index);
                    if (item == null) {
                        // do nothing
                    } else {
                        String audioId = item.getId();
                        boolean isCurrent = item.isSameItem(nowPlaying);
                        // Handle caching
                        if (!(this.activity.audioCacheService.isCached(audioId))) {
                            // do nothing
                        } else {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(audioId);
                            boolean cacheFull = cacheItem.isDownloaded();
                            if (cacheFull) {
                                if (!(cacheEnabled && AudioBrowser.isAlwaysCached(this.activity, audioId))) {
                                    this.activity.audioCacheService.setDownloaded(audioId, false);
                                    listChanged = true;
                                }
                            }
                            CacheState cacheState = cacheItem.getState();
                            // With prefetch on, a queued record is downloaded only if the item
                            // isDownloadable and its source is not local.
                            if (prefetchEnabled && (cacheState == CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!(item.getSource().isLocal())) {
                                        this.activity.audioCacheService.download(item.getId(), false, false);
                                    }
                                }
                            } else if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                // Playing or streaming marks are reset to STOPPED for every item
                                // except the service's current one in the shared playlist, e.g.
                                // the previous track after playback advanced.
                                if (!(playingOrPaused)  || !(isCurrent)) {
                                    this.activity.audioCacheService.setState(audioId, CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                     	}
                        // Handle play state
                        if (playingOrPaused && isCurrent) {
                            // Runs after the stop step, so the current item's record ends as
                            // STREAMING, PLAYING or PAUSED. listChanged is set each time. If the
                            // service is neither playing nor paused, the record keeps its state.
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setState(audioId, CacheState.STREAMING);
                                    listChanged = true;
                                } else {
                                    this.activity.audioCacheService.setState(audioId, CacheState.PLAYING);
                                    listChanged = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setState(audioId, CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                }
            }
        } else {
            listChanged = false;
            if (null != this.activity.playlist) {
            	AudioCacheService audioCacheService = this.activity.audioCacheService;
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

        // There is no redraw after cancellation; otherwise a true result notifies the adapter if
        // one is attached.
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
