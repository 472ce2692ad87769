/*
 * Brings each playlist track's cache entry in line with playback on a background thread, and asks
 * the list to redraw when it wrote anything. With a player service bound, a tracked entry may lose
 * a stale downloaded mark, start a prefetch if QUEUED, or drop from PLAYING or STREAMING to
 * STOPPED, and the current track gets its live state. Without one, only downloaded marks are
 * checked. The returned Boolean says whether any write happened, and onPostExecute acts on it.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache entries in line with the playlist and the player's state.
 */
final class CacheSyncTask5 extends AsyncTask {
    /**
     * No constructor sets this; it must be assigned before execute, since doInBackground
     * dereferences it at once.
     */
    Audio63637 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Nothing to reconcile yet, so false keeps the list untouched.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(false);
        }

        boolean deleteFiles = CacheSettings.isCacheEnabled();
        boolean prefetchNext = CacheSettings.isPrefetchEnabled();
        boolean dirty = false;

        if (activity.audioService != null) {
            boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // For a different playlist the comparison target is AudioItem.empty(), and the
            // play-state sync below is skipped.
            AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int playlistSize = activity.playlist.size();

            for (int i = 0; i < playlistSize; ++i) {
                // A cancel is noticed between tracks; writes already made are kept.
                if (isCancelled()) break;

                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String url = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentTrack);

                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // Clears the downloaded mark
                        if (cacheItem.isDownloaded() && (!deleteFiles || !activity.isCached(url))) {
                            // Runs when the CacheSettings.isCacheEnabled() setting is off or the
                            // activity no longer finds the url cached.
                            activity.audioCacheService.setDownloaded(url, false);
                            dirty = true;
                        }

                        // Prefetches queued tracks
                        CacheState state = cacheItem.getState();
                        // Starting a download leaves dirty unchanged. With prefetch off, a QUEUED
                        // entry falls past both branches untouched.
                        if (prefetchNext && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                activity.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // Only entries other than the current one are stopped here; the
                            // current one has its state overwritten below anyway.
                            if (!playingThisPlaylist || !isCurrentItem) {
                                activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                    }

                    // Syncs the play or pause state
                    if (playingThisPlaylist && isCurrentItem) {
                        // Example: the current track is paused, so it is not stopped above and is
                        // set to PAUSED here, and dirty becomes true on every run in that state.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                dirty = true;
                            } else {
                                activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                dirty = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                            dirty = true;
                        }
                    }
                }
            }
        } else {
            // Player service not bound: only clears cache marks
            int playlistSize = activity.playlist.size();

            // Only downloaded marks are checked here; play states are not touched.
            for (int i = 0; i < playlistSize; ++i) {
                if (isCancelled()) break;

                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String url = item.getUri();
                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.isDownloaded() && (!deleteFiles || !activity.isCached(url))) {
                            activity.audioCacheService.setDownloaded(url, false);
                            dirty = true;
                        }
                    }
                }
            }
        }

        return new Boolean(dirty);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean hasChanges = (Boolean) result;

        // Runs on the UI thread; the adapter redraws only after a change.
        if (!isCancelled() && hasChanges.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
