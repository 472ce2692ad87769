/*
 * Reconciles the cache state of each item in an Audio63626 playlist with the cache service and the
 * playback service on a background thread, then refreshes the list. doInBackground walks the
 * playlist: it clears stale downloaded flags, starts queued downloads and marks the service's
 * current track as streaming, playing or paused, and it returns whether any status was written.
 * onPostExecute then calls notifyDataSetChanged on the UI thread. The activity field must be set
 * before execute, since the constructor leaves it null.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateUpdateTask extends AsyncTask {
    Audio63626 activity;

    CacheStateUpdateTask() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            if (this.activity.playlist != null) {
            }
            changed = false;
        } else {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isPrefetchEnabled();
            // Without a playback service only the downloaded-flag cleanup in the else branch runs,
            // and no row can be marked as playing.
            if (this.activity.audioService != null) {
                boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When the service holds a different playlist, the current item becomes
                // AudioItem.empty() instead of that playlist's track, and the isSamePlaylist
                // checks below also keep such items from being marked current.
                AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                changed = false;
                // The loop stops early once the task is cancelled, and changed keeps whatever was
                // set up to that point.
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean isSameAs = item.isSameAs(currentItem);
                        if (this.activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            // A downloaded flag is dropped unless caching is on and the track is
                            // still cached.
                            if (cacheItem.isDownloaded() && !(cacheEnabled && this.activity.isCached(key))) {
                                this.activity.cacheService.setDownloaded(key, false);
                                changed = true;
                            }
                            CacheState state = cacheItem.getState();
                            // Queued items are started only when prefetching is on; otherwise a
                            // queued item keeps its state.
                            if (autoDownload && state == CacheState.QUEUED) {
                                // queued remote streams are downloaded in the background
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.activity.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!isSamePlaylist || !isSameAs)) {
                                // A row still in PLAYING or STREAMING that is not the service's
                                // current track of this playlist is reset, which clears an active
                                // state left over from an earlier track.
                                this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs for tracked and untracked items alike; a current track that is
                        // neither playing nor paused keeps its status and does not set changed.
                        if (isSamePlaylist && isSameAs) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int size = this.activity.playlist.size();
                changed = false;
                for (int i = 0; i < size && !isCancelled(); i++) {
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (this.activity.cacheService.isTracked(key) && this.activity.cacheService.getItem(key).isDownloaded()
                                && !(cacheEnabled && this.activity.isCached(key))) {
                            this.activity.cacheService.setDownloaded(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        // The result is boxed because this raw AsyncTask returns Object, and onPostExecute casts
        // it back.
        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean bool = (Boolean) obj;
        // A cancelled task never refreshes the list, even if it had already changed entries.
        if (!isCancelled() && bool.booleanValue()) {
            BaseAdapter baseAdapter = (BaseAdapter) this.activity.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
