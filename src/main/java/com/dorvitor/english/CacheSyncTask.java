/*
 * Reconciles the cache service's per-track records with the screen's playlist on a background
 * thread and returns whether anything changed. A tracked item marked downloaded loses that mark
 * unless caching is enabled and isTrackCached confirms it. With an audio service present, it also
 * starts prefetch downloads for queued items and sets playback statuses. The current item gets its
 * live status, and other active items are reset to STOPPED. onPostExecute refreshes the list
 * adapter when a change was made.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute(), since doInBackground reads it without a null check.
     */
    Audio63500 audio;

    CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object... params) {
        boolean cacheChanged = false;
        if (audio.playlist != null && audio.audioCacheService != null) {
            boolean preloadEnabled = CacheSettings.isCacheEnabled();
            boolean preload = CacheSettings.isPrefetchEnabled();
            if (audio.audioService != null) {
                boolean sameList = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                // When the lists differ, currentItem is AudioItem.empty(). isCurrent is then only
                // read together with sameList, which is false.
                AudioItem currentItem = sameList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                int size = audio.playlist.size();
                // isCancelled is checked before each item, so a cancel stops the pass between
                // items and keeps the changes already made.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String path = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (audio.audioCacheService.isTracked(path)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(path);
                            if (cacheItem.isDownloaded()) {
                                // A downloaded record stays marked only if caching is enabled and
                                // isTrackCached confirms it. For example, with caching off every
                                // downloaded record in the list is cleared.
                                boolean cleanupEnabled2 = preloadEnabled && Audio63500.isTrackCached(audio, path);
                                if (!cleanupEnabled2) {
                                    audio.audioCacheService.setDownloaded(path, false);
                                    cacheChanged = true;
                                }
                            }
                            CacheState cacheState = cacheItem.getState();
                            if (preload && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                if (!sameList || !isCurrent) {
                                    audio.audioCacheService.setStatus(path, CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        // This runs whether or not isTracked was true for the item. A service that
                        // is neither playing nor paused leaves the current item's status as it
                        // was.
                        if (sameList && isCurrent) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(path, CacheState.STREAMING);
                                    cacheChanged = true;
                                } else {
                                    audio.audioCacheService.setStatus(path, CacheState.PLAYING);
                                    cacheChanged = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(path, CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service only the downloaded-flag cleanup runs, and prefetch and
                // statuses are left alone.
                int size = audio.playlist.size();
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String path = item.getUri();
                        if (audio.audioCacheService.isTracked(path)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(path);
                            if (cacheItem.isDownloaded()) {
                                boolean cleanupEnabled2 = preloadEnabled && Audio63500.isTrackCached(audio, path);
                                if (!cleanupEnabled2) {
                                    audio.audioCacheService.setDownloaded(path, false);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        } else if (audio.playlist != null) {
        }
        // The flag is set even when a status is rewritten to the value it already had, so a
        // playing current item reports a change on every pass.
        return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled() {}

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
