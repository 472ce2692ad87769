/*
 * Reconciles the cache service's per-item records with the activity's playlist on a background
 * thread, then refreshes the list view if anything changed. doInBackground walks every playlist
 * item. It clears stale downloaded flags, starts prefetch downloads for queued items, resets items
 * wrongly left playing or streaming, and stamps the current item with the audio service's live
 * state. It returns a Boolean that onPostExecute reads on the UI thread. The worker thread reads
 * and writes the activity's fields and service objects directly.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask9 extends AsyncTask {

    /**
     * No constructor sets this; it must be assigned before the task executes, or the first
     * dereference throws a NullPointerException.
     */
    Audio63660 activity;

    @Override
    protected final Object doInBackground(final Object[] params) {

        // Becomes true on any change that affects how list rows look, and becomes the task's
        // result.
        boolean refreshList = false;

        // Without a playlist or a cache service there is nothing to reconcile, so the result stays
        // false and the list is not refreshed.
        if (this.activity.playlist != null
            && this.activity.cacheService != null) {
            // Both settings are read once per run, so every item is judged against the same
            // values.
            final boolean keepCached = CacheSettings.isCacheEnabled();
            final boolean prefetch = CacheSettings.isPrefetchEnabled();

            // With an audio service present the full reconciliation runs; without one, only the
            // downloaded-flag check in the else branch runs.
            if (this.activity.audioService != null) {
                // isCurrent is true when the activity shows the same playlist the audio service
                // holds; only then can an item here match the service's current item.
                final boolean isCurrent = this.activity.playlist
                    .isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isCurrent) {
                    currentItem = this.activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                final int size = this.activity.playlist.size();
                // The cancel check ends the loop early, and items already updated keep their new
                // state.
                for (int i = 0; i < size && !this.isCancelled(); i++) {
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();
                        final boolean isCurrentItem = item
                            .isSameAs(currentItem);

                        // Only tracked keys have a CacheItem to check; the current-item block
                        // further down runs even for keys that are not tracked.
                        if (this.activity.cacheService.isTracked(key)) {
                            final CacheItem cacheItem = this.activity.cacheService
                                .getItem(key);
                            if (cacheItem.isDownloaded()) {
                                // The downloaded flag is cleared unless keep-cached is on and this
                                // key's file is cached.
                                if (!keepCached
                                    || !Audio63660.isCached(this.activity, key)) {
                                    this.activity.cacheService.setDownloaded(
                                        key, false);
                                    refreshList = true;
                                }
                            }
                            final CacheState status = cacheItem.getState();
                            // Prefetch applies only to QUEUED items that are cacheable and not
                            // live streams; any other status falls through to the play-state
                            // check.
                            if (prefetch && status == CacheState.QUEUED) {
                                if (item.isCacheable()
                                    && !item.getType().isLiveStream()) {
                                    this.activity.cacheService.startDownload(
                                        item.getUri(), false, false);
                                }
                            } else if (status == CacheState.PLAYING
                                || status == CacheState.STREAMING) {
                                // A PLAYING or STREAMING record is reset to STOPPED unless it is
                                // the service's current item in this same playlist. If playback
                                // moved from item 2 to item 3, item 2 is stopped here and item 3
                                // is stamped just below.
                                if (!isCurrent || !isCurrentItem) {
                                    this.activity.cacheService.setStatus(key,
                                        CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }
                        }

                        // The current item gets STREAMING if the service plays a stream, PLAYING
                        // if it plays otherwise, and PAUSED if paused. Any other service state
                        // leaves its status unchanged.
                        if (isCurrent && isCurrentItem) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key,
                                        CacheState.STREAMING);
                                    refreshList = true;
                                } else {
                                    this.activity.cacheService.setStatus(key,
                                        CacheState.PLAYING);
                                    refreshList = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key,
                                    CacheState.PAUSED);
                                refreshList = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service no item can be current, so play states are left as they
                // are and only downloaded flags are checked.
                final int size = this.activity.playlist.size();
                for (int i = 0; i < size && !this.isCancelled(); i++) {
                    final AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();
                        if (this.activity.cacheService.isTracked(key)) {
                            final CacheItem cacheItem = this.activity.cacheService
                                .getItem(key);
                            if (cacheItem.isDownloaded()) {
                                if (!keepCached
                                    || !Audio63660.isCached(this.activity, key)) {
                                    this.activity.cacheService.setDownloaded(
                                        key, false);
                                    refreshList = true;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            refreshList = false;
        }

        // The boxed flag is the value onPostExecute receives.
        return new Boolean(refreshList);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final Boolean refreshList = (Boolean) result;
        // A task cancelled after its background work has finished skips the refresh.
        if (!this.isCancelled()) {
            if (refreshList) {
                // The adapter is cast to BaseAdapter to reach notifyDataSetChanged; a null adapter
                // means no refresh.
                final BaseAdapter adapter = (BaseAdapter) this.activity
                    .getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
