/*
 * Reconciles the cache service's records with the playlist of Audio63675 on a background thread,
 * and refreshes the list afterwards when something changed. doInBackground walks each item and
 * resets the downloaded flag of a tracked item whose file is no longer cached or when caching is
 * off. When a player service is present, it also starts queued downloads if prefetch is on, sets
 * stale PLAYING or STREAMING records to STOPPED, and mirrors the player's state onto the current
 * track. onPostExecute receives the Boolean result and calls notifyDataSetChanged only when the
 * run was not cancelled and reported a change.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task that syncs the cache state of the playlist items in Audio63675.
 * Uses stored activity reference.
 */
final class CacheSyncTask13 extends AsyncTask {
    /**
     * Set by the caller before execute(); doInBackground dereferences it immediately with no null
     * check.
     */
    Audio63675 activity;
    
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        
        // Without a playlist or cache service the task returns false at once, so no list refresh
        // follows.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(changed);
        }
        
        // The two settings are captured once, so the whole pass uses one consistent pair of
        // values.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean shuffle = CacheSettings.isPrefetchEnabled();
        
        if (activity.audioService != null) {
            boolean thisPlaylistPlaying = activity.playlist.isSamePlaylist(
                    activity.audioService.getPlaylist());
            // When the service is playing a different playlist, AudioItem.empty() takes the place
            // of the current item, and thisPlaylistPlaying being false also skips the status block
            // below.
            AudioItem playingItem = thisPlaylistPlaying ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
                // Checked before each item, so cancelling stops the pass partway while keeping the
                // changes already written to the cache service.
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                // A null playlist entry is ignored rather than stopping the pass.
                if (item == null) {
                    continue;
                }
                String id = item.getUri();
                boolean isCurrentTrack = item.isSameAs(playingItem);
                
                if (activity.audioCacheService.isTracked(id)) {
                    CacheItem cacheItem = activity.audioCacheService.getItem(id);
                    // Downloaded records are reset when caching is off or isTrackCached reports
                    // the track missing; isTrackCached is only consulted when caching is enabled.
                    if (cacheItem.isDownloaded() && !(cacheEnabled &&
                            activity.isTrackCached(id))) {
                        activity.audioCacheService.setDownloaded(id, false);
                        changed = true;
                    }
                    CacheState state = cacheItem.getState();
                    
                    // A QUEUED item is downloaded only with prefetch on, and only when cacheable
                    // and not a live stream; changed is not set here, so the list is not refreshed
                    // for this alone.
                    if (shuffle && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                            activity.audioCacheService.startDownload(item.getUri(), false,
                                    false);
                        }
                    } else if ((state == CacheState.PLAYING ||
                            state == CacheState.STREAMING) &&
                            (!thisPlaylistPlaying || !isCurrentTrack)) {
                        // An item left PLAYING or STREAMING while not the current track of this
                        // playlist is stopped, e.g. the track that played before the service moved
                        // to the next one.
                        activity.audioCacheService.setStatus(id,
                                CacheState.STOPPED);
                        changed = true;
                    }
                }
                
                // The current track's status follows the player: STREAMING or PLAYING while
                // playing, PAUSED while paused, untouched otherwise; changed is set even when the
                // status was already that value.
                if (thisPlaylistPlaying && isCurrentTrack) {
                    if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                            activity.audioCacheService.setStatus(id,
                                    CacheState.STREAMING);
                            changed = true;
                        } else {
                            activity.audioCacheService.setStatus(id,
                                    CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(id,
                                CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // With no player service, only the downloaded flags are checked and the statuses keep
            // their old values.
            int count = activity.playlist.size();
            for (int i = 0; i < count; i++) {
                if (isCancelled()) {
                    break;
                }
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) {
                    continue;
                }
                String id = item.getUri();
                if (activity.audioCacheService.isTracked(id)) {
                    CacheItem cacheItem =
                            activity.audioCacheService.getItem(id);
                    if (cacheItem.isDownloaded() && !(cacheEnabled &&
                            activity.isTrackCached(id))) {
                        activity.audioCacheService.setDownloaded(id, false);
                        changed = true;
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }
    
    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled sync never
     * refreshes the adapter.
     */
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The adapter is notified only for a completed run with changes, and only if one is set.
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter =
                    (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
