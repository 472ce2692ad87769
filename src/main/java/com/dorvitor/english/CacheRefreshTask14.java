/*
 * Reconciles the cache service's per-item records with the activity's playlist on a background
 * thread, and redraws the list when anything changed. doInBackground walks each playlist item and
 * clears the downloaded flag of a tracked item when caching is off or the track is no longer
 * cached. While audioService is set, it also starts downloads for queued items when prefetch is
 * on, resets stale PLAYING or STREAMING records to STOPPED, and marks the current item from the
 * player's state. Its Boolean result reaches onPostExecute, which calls notifyDataSetChanged only
 * for a run that was not cancelled and reported a change.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * UI refresh task for cache state updates in Audio63676.
 * Uses stored activity reference.
 */
final class CacheRefreshTask14 extends AsyncTask {
    /**
     * Must be assigned before execute(), because doInBackground reads activity.playlist without a
     * null check.
     */
    Audio63676 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        
        // With no playlist or no cache service there is nothing to reconcile, so the task reports
        // false and onPostExecute leaves the adapter alone.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(changed);
        }
        
        // Both settings are read once per run, so a change made while the loop runs takes effect
        // only on the next run.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean shuffle = CacheSettings.isPrefetchEnabled();
        
        if (activity.audioService != null) {
            boolean isPlayingThisPlaylist =
                    activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // The service's current item is compared only when it plays this playlist; otherwise
            // AudioItem.empty() is used, and the status block at the end of the loop is skipped
            // because isPlayingThisPlaylist is false.
            AudioItem currentItem = isPlayingThisPlaylist ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();
            int playlistCount = activity.playlist.size();
            for (int i = 0; i < playlistCount; i++) {
                // Cancellation is checked before each item, so a cancel stops the walk midway and
                // keeps the changes already made to the cache service.
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                // A null entry is skipped rather than failing the whole pass.
                if (item == null) {
                    continue;
                }
                String itemId = item.getUri();
                boolean isCurrentlyPlaying = item.isSameAs(currentItem);
                
                if (activity.audioCacheService.isTracked(itemId)) {
                    CacheItem cacheItem =
                            activity.audioCacheService.getItem(itemId);
                    // A record marked downloaded is reset when caching is disabled or the activity
                    // no longer finds the file; with caching off, isTrackCached is not called
                    // because of short-circuit evaluation.
                    if (cacheItem.isDownloaded() && !(cacheEnabled &&
                            activity.isTrackCached(
                                    itemId))) {
                        activity.audioCacheService.setDownloaded(itemId, false);
                        changed = true;
                    }
                    CacheState state = cacheItem.getState();
                    
                        // With prefetch on, a QUEUED item that is cacheable and not a live stream
                        // has its download started; this branch does not set changed, so starting
                        // a download alone does not redraw the list.
                        if (shuffle && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                activity.audioCacheService.startDownload(item.getUri(), false,
                                        false);
                            }
                        } else if ((state == CacheState.PLAYING ||
                                state == CacheState.STREAMING) &&
                                (!isPlayingThisPlaylist ||
                                        !isCurrentlyPlaying)) {
                            // A record still PLAYING or STREAMING that is not the item now playing
                            // from this playlist is reset to STOPPED, e.g. item 3 still marked
                            // PLAYING while the service plays item 4.
                            activity.audioCacheService.setStatus(itemId,
                                    CacheState.STOPPED);
                            changed = true;
                        }
                }
                
                // The current item gets STREAMING or PLAYING while the service plays, PAUSED while
                // paused, and is otherwise left as is; this runs whether or not the item is
                // tracked, and each branch sets changed even when the status is unchanged, so
                // every run during playback of this playlist reports a change.
                if (isPlayingThisPlaylist && isCurrentlyPlaying) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(itemId,
                                    CacheState.STREAMING);
                            changed = true;
                        } else {
                            activity.audioCacheService.setStatus(itemId,
                                    CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (activity.audioService
                            .isPaused()) {
                        activity.audioCacheService.setStatus(itemId,
                                CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // With no player service only the downloaded flags are reconciled; statuses and
            // downloads are left untouched.
            int playlistCount = activity.playlist.size();
            for (int i = 0; i < playlistCount; i++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                String itemId = item.getUri();
                if (activity.audioCacheService.isTracked(itemId)) {
                    CacheItem cacheItem =
                            activity.audioCacheService.getItem(itemId);
                    if (cacheItem.isDownloaded() && !(cacheEnabled &&
                            activity.isTrackCached(
                                    itemId))) {
                        activity.audioCacheService.setDownloaded(itemId, false);
                        changed = true;
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }
    
    /**
     * On cancellation AsyncTask calls this instead of onPostExecute, so a cancelled task never
     * touches the adapter.
     */
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // Only a run that finished uncancelled and found a change redraws the list; a missing
        // adapter is skipped.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter =
                    (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
