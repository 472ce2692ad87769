/*
 * Reconciles the cache service's per-item records with the activity's playlist and the player's
 * state, then refreshes the list if anything changed. doInBackground walks activity.playlist once,
 * clearing unconfirmed downloaded marks, starting queued prefetches and turning stale PLAYING or
 * STREAMING marks into STOPPED. When a player is bound, it also writes the current item's live
 * state. Its Boolean result reaches onPostExecute on the UI thread, which calls
 * notifyDataSetChanged only when that result is true. The activity field has no constructor and
 * must be assigned before execute is called.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio63486CacheCleanupTask extends AsyncTask<Object,Integer,Object> {
    /**
     * Set by the caller after construction; every method here reads it without a null check.
     */
    Audio63486 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {
        Boolean updatedCache = false;
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false and the adapter is not refreshed.
        if (activity.playlist == null || activity.cacheService == null) {
            return updatedCache; 
        }

        // When caching is disabled, keepPaused is false, so the test below clears every downloaded
        // mark, even for files that still exist.
        boolean keepPaused = CacheSettings.isCacheEnabled();
        boolean enablePreload = CacheSettings.isPrefetchEnabled();

        if (activity.playerService != null) {
            boolean listIsPlaying = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
            // The current item is only fetched when the player holds this same playlist; every
            // later use of isCurrentItem is also guarded by listIsPlaying.
            AudioItem playingItem = (listIsPlaying) ? activity.playerService.getCurrentItem() : AudioItem.empty();
            int size = activity.playlist.size();
            // isCancelled is checked on each pass, so a cancel ends the walk early; the changes
            // made so far still count in the result.
            for (int i = 0; (i < size) && !isCancelled(); i++) {
                AudioItem plItem = activity.playlist.getItem(i);
                if (plItem == null) { continue; }
                String path = plItem.getUri();
                boolean isCurrentItem = plItem.isSameAs(playingItem);
                if (activity.cacheService.isTracked(path)) {
                    CacheItem item = activity.cacheService.getItem(path);
                    if (item.isDownloaded() && !(keepPaused && Audio63486.isCached(activity, path))) {
                        activity.cacheService.setDownloaded(path, false);
                        updatedCache = true;
                    }
                    CacheState status = item.getState();
                    // This branch and the next are exclusive, so a QUEUED entry with preload off
                    // is tested as PLAYING or STREAMING and fails that test. Live streams and
                    // non-cacheable items are never prefetched.
                    if (enablePreload && status == CacheState.QUEUED) {
                        if (plItem.isCacheable() && !plItem.getType().isLiveStream()) {
                            activity.cacheService.startDownload(plItem.getUri(), false, false);
                        }
                    } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                            && (!listIsPlaying || !isCurrentItem)) {
                        // A PLAYING or STREAMING mark on anything but the current item of the
                        // playing list is stale.
                        activity.cacheService.setStatus(path, CacheState.STOPPED);
                        updatedCache = true;
                    }
                }
                // The current item's state is written whether or not isTracked held above; a
                // player that is neither playing nor paused leaves it as it is.
                if (listIsPlaying && isCurrentItem) {
                    if (activity.playerService.isPlaying()) {
                        if (activity.playerService.isStreaming()) {
                            activity.cacheService.setStatus(path, CacheState.STREAMING);
                            updatedCache = true;
                        } else {
                            activity.cacheService.setStatus(path, CacheState.PLAYING);
                            updatedCache = true;
                        }
                    } else if (activity.playerService.isPaused()) {
                        activity.cacheService.setStatus(path, CacheState.PAUSED);
                        updatedCache = true;
                    }
                }
            }
        } else {
            // Without a player, only downloaded marks are checked and no status is changed.
            int size = activity.playlist.size();
            for (int i = 0; (i < size) && !isCancelled(); i++) {
                AudioItem plItem = activity.playlist.getItem(i);
                if (plItem == null) { continue; }
                String path = plItem.getUri();
                if (activity.cacheService.isTracked(path)
                        && activity.cacheService.getItem(path).isDownloaded()
                        && !(keepPaused && Audio63486.isCached(activity, path))) {
                    activity.cacheService.setDownloaded(path, false);
                    updatedCache = true;
                }
            }
        }
        return new Boolean(updatedCache);
    }
    
    @Override
    protected final void onPostExecute(Object result) {
        Boolean updatedCache = (Boolean)result;
        // A cancelled task skips the refresh even if marks were changed.
        if (!isCancelled()) {
            if (updatedCache) {
                // The list adapter is cast to BaseAdapter; a null adapter simply skips the
                // refresh.
                BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
                if (listAdapter != null) { listAdapter.notifyDataSetChanged(); }
            }
        }
    }
    
    @Override
    protected final void onCancelled() {}
}
