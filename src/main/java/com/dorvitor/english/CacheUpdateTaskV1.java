/*
 * Walks the activity's playlist off the main thread and brings the cache service's per-track
 * records in line with the player service, returning whether any record was changed. When the
 * player service is bound, tracked items lose their downloaded flag if caching is off or the file
 * is no longer cached. Queued items start downloading when prefetch is on, and stale PLAYING or
 * STREAMING marks become STOPPED. The player's current item is then marked STREAMING, PLAYING or
 * PAUSED. Without a player service only the downloaded flag is reconciled, and onPostExecute
 * refreshes the list adapter when something changed.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that reconciles the player service's playback state against the cache
 * service's records. Updates {@link CacheState} for paused, streaming, and playing tracks,
 * and starts downloads of queued tracks when prefetch is enabled.
 */
final class CacheUpdateTaskV1 extends AsyncTask {
    /**
     * Both doInBackground and onPostExecute read this without a null check, so it must be set
     * before the task is executed.
     */
    Audio63657 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        Boolean updated;
        boolean changed = false;
        int itemChanged;
        // Nothing is reconciled unless both the playlist and the cache service exist, and in that
        // case the task returns false.
        if (this.activity.playlist != null && this.activity.audioCacheService != null) {
            boolean keepOnline = CacheSettings.isCacheEnabled();
            boolean prefetch = CacheSettings.isPrefetchEnabled();
            if (this.activity.audioService != null) {
                // Playback state is applied only when the player service holds this same playlist;
                // otherwise currentItem is the empty item, and isSameItem is only ever read
                // together with isPlaying.
                boolean isPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = isPlaying ?
                        this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();

                for (int i = 0; i < size; ++i) {
                    // Cancellation is checked once per item, so a cancelled run stops between
                    // items and returns the flag gathered so far.
                    if (super.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        itemChanged = 0;
                        String filename = item.getUri();
                        boolean isSameItem = item.isSameAs(currentItem);
                        CacheItem cacheItemExists;
                        if (this.activity.audioCacheService.isTracked(filename)) {
                            cacheItemExists = this.activity.audioCacheService.getItem(filename);
                            // A downloaded record is demoted when caching is disabled or the
                            // activity no longer finds the file cached; for example, keepOnline
                            // true with isCached false clears the flag.
                            if (cacheItemExists.isDownloaded() && (!keepOnline ||
                                    !this.activity.isCached(filename))) {
                                this.activity.audioCacheService.setDownloaded(filename, false);
                                itemChanged = 1;
                            }

                            CacheState status = cacheItemExists.getState();
                            // A queued item is started only when prefetch is on and the item is
                            // cacheable and not a live stream.
                            if (prefetch && status == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING) &&
                                    (!isPlaying || !isSameItem)) {
                                this.activity.audioCacheService.setStatus(filename, CacheState.STOPPED);
                                itemChanged = 1;
                            }
                        }

                        // This runs for the player's current item whether or not the cache service
                        // tracks it; streaming is checked before plain playing, and a player that
                        // is neither playing nor paused leaves the status unchanged.
                        if (isPlaying && isSameItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setStatus(filename, CacheState.STREAMING);
                                    itemChanged = 1;
                                } else {
                                    this.activity.audioCacheService.setStatus(filename, CacheState.PLAYING);
                                    itemChanged = 1;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setStatus(filename, CacheState.PAUSED);
                                itemChanged = 1;
                            }
                        }

                        // itemChanged only feeds the overall flag, so any single change makes the
                        // task report true.
                        if (itemChanged != 0) {
                            changed = true;
                        }
                    }
                }
            } else {
                // With no player service, playback statuses are left alone and only the downloaded
                // flag is reconciled, using the same rule as the branch above.
                int size = this.activity.playlist.size();

                for (int i = 0; i < size; ++i) {
                    if (super.isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        itemChanged = 0;
                        String filename = item.getUri();
                        CacheItem cacheItem = this.activity.audioCacheService.isTracked(filename) ?
                                this.activity.audioCacheService.getItem(filename) : null;
                        boolean manualDownload = cacheItem != null && cacheItem.isDownloaded();
                        if (manualDownload && (!keepOnline || !this.activity.isCached(filename))) {
                            this.activity.audioCacheService.setDownloaded(filename, false);
                            itemChanged = 1;
                        }

                        if (itemChanged != 0) {
                            changed = true;
                        }
                    }
                }
            }
        } else {
            if (this.activity.playlist != null) {
            }
        }
        updated = new Boolean(changed);
        return updated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean updated = (Boolean) result;
        // The list is redrawn only after a run that was not cancelled and changed at least one
        // record.
        if (!super.isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
