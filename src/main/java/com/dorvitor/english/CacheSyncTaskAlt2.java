/*
 * Runs on a worker thread to reconcile the cache service's per-item records for an Audio63495
 * playlist, then redraws the list on the main thread if any record was written. doInBackground
 * reads the activity's playlist, audioCacheService and audioService directly and hands only a
 * Boolean to onPostExecute. When no playback service is bound, the else branch revisits only the
 * downloaded flags.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * AsyncTask for cache synchronization (background thread).
 * 
 * For each playlist item tracked in the cache:
 *   - If loaded and not (keepCached and pinned): clear loaded status
 *   - If prefetch enabled and QUEUED: start download for non-local items
 *   - If PLAYING/STREAMING but not the current track: mark STOPPED
 * For the current track of this playlist:
 *   - Update status: STREAMING, PLAYING or PAUSED based on player state
 * 
 * Refreshes the list in onPostExecute() if anything changed.
 */
final class CacheSyncTaskAlt2 extends AsyncTask {

    /**
     * Must be set before execute; both callbacks dereference it unchecked.
     */
    Audio63495 activity;

    @Override
    protected final Object doInBackground(Object... params) {
        // Missing playlist or cache service yields false, so onPostExecute does nothing.
        if (this.activity.playlist == null || this.activity.audioCacheService == null) {
            return new Boolean(false);
        }

        boolean changed = false;
        // keepCached comes from isCacheEnabled. When that is false, every downloaded item in the
        // playlist gets its flag cleared on this pass.
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean prefetchOn = CacheSettings.isPrefetchEnabled();
        AudioItem currentTrack = null;

        if (this.activity.audioService != null) {
            // When the service plays another playlist, currentTrack becomes AudioItem.empty(). The
            // status stamping below is then skipped, because it also requires playingThis.
            boolean playingThis = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            if (playingThis) {
                currentTrack = this.activity.audioService.getCurrentItem();
            } else {
                currentTrack = AudioItem.empty();
            }

            int count = this.activity.playlist.size();

            // isCancelled is polled per item, so a cancel ends the pass early. Writes already made
            // are kept.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String fileKey = item.getUri();
                // current compares each item with the service's current track through isSameAs;
                // fileKey is the item's URI, which keys the cache records.
                boolean current = item.isSameAs(currentTrack);

                if (this.activity.audioCacheService.isTracked(fileKey)) {
                    CacheItem cached = this.activity.audioCacheService.getItem(fileKey);

                    if (cached.isDownloaded()) {
                        // Worked case: cache enabled and the URI cached keeps the flag. Cache
                        // enabled but not cached, or cache disabled, clears it and marks changed.
                        if (!keepCached || !Audio63495.isCached(this.activity, fileKey)) {
                            this.activity.audioCacheService.setDownloaded(fileKey, false);
                            changed = true;
                        }
                    }

                    CacheState state = cached.getState();
                    // Queued items start a download only if cacheable and not a live stream. This
                    // path never sets changed.
                    if (prefetchOn && state == CacheState.QUEUED) {
                        if (item.isCacheable()) {
                            if (!item.getType().isLiveStream()) {
                                this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // Stale PLAYING or STREAMING marks on non-current items become STOPPED.
                        // This branch cannot hit the current track of this playlist.
                        if (!playingThis || !current) {
                            this.activity.audioCacheService.setStatus(fileKey, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current track is rewritten each pass while the service plays or is paused.
                // Each such pass therefore reports a change and triggers a redraw.
                if (playingThis) {
                    if (current) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.audioCacheService.setStatus(fileKey, CacheState.STREAMING);
                                changed = true;
                            } else {
                                this.activity.audioCacheService.setStatus(fileKey, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.audioCacheService.setStatus(fileKey, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
        } else {
            // Without a playback service only the downloaded-flag rule runs; play states are not
            // touched.
            int count = this.activity.playlist.size();

            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }

                String fileKey = item.getUri();

                if (this.activity.audioCacheService.isTracked(fileKey)) {
                    CacheItem cached = this.activity.audioCacheService.getItem(fileKey);

                    if (cached.isDownloaded()) {
                        if (!keepCached || !Audio63495.isCached(this.activity, fileKey)) {
                            this.activity.audioCacheService.setDownloaded(fileKey, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // The cast relies on doInBackground always returning a Boolean, which both its return
        // paths do.
        Boolean changed = (Boolean) result;

        if (!isCancelled() && changed.booleanValue()) {
            ListAdapter adapter = this.activity.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
