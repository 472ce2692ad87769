/*
 * Reconciles the cache service's entry for each playlist track with the player's current state,
 * off the UI thread, and refreshes the list when anything changed. doInBackground walks the
 * playlist once. It clears stale downloaded marks, starts prefetch downloads for queued entries
 * and rewrites play states, then returns whether any mark or status was written. onPostExecute
 * calls notifyDataSetChanged on the activity's list adapter only for a true result. The activity
 * field is read without a null check, so it has to be set before execute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Refreshes the cache entries from the playlist and the player's state.
 */
final class CacheRefreshTask5 extends AsyncTask {
    /**
     * Never assigned in this class; the caller sets it.
     */
    Audio63638 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
        // Without a playlist or a bound cache service there is nothing to reconcile, so the result
        // is false and the list is left alone.
        if (activity.playlist == null || activity.audioCacheService == null) {
            return new Boolean(false);
        }

        boolean deleteFiles = CacheSettings.isCacheEnabled();
        boolean prefetchNext = CacheSettings.isPrefetchEnabled();
        boolean dirty = false;

        if (activity.audioService != null) {
            AudioItem currentTrack;
            // When the player holds another playlist, currentTrack is AudioItem.empty(), and the
            // play-state sync at the end of each step is skipped through playingThisPlaylist.
            boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
            int playlistSize = activity.playlist.size();

            for (int i = 0; i < playlistSize; ++i) {
                // Checked before each track, so a cancel stops the walk early; writes already made
                // stay in place.
                if (isCancelled()) break;

                AudioItem item = activity.playlist.getItem(i);
                if (item != null) {
                    String url = item.getUri();
                    boolean isCurrentItem = item.isSameAs(currentTrack);

                    // Handles the cache entry
                    if (activity.audioCacheService.isTracked(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        // Clears the mark when the file is gone or no longer to be kept
                        if (cacheItem.isDownloaded() && (!deleteFiles || !activity.isCached(url))) {
                            // Reached when CacheSettings.isCacheEnabled() is false or the activity
                            // reports the url as not cached.
                            activity.audioCacheService.setDownloaded(url, false);
                            dirty = true;
                        }

                        // Prefetches queued tracks
                        CacheState state = cacheItem.getState();
                        // Only QUEUED entries can start a download, and starting one does not set
                        // dirty. A QUEUED entry with prefetch off matches neither branch and is
                        // left as is.
                        if (prefetchNext && state == CacheState.QUEUED) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                activity.audioCacheService.startDownload(item.getUri(), false, false);
                            }
                        } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                            // Stops stale play states, for example an entry left PLAYING after the
                            // player moved to another track. For the current track this is skipped
                            // and the block below writes the fresh state.
                            if (!playingThisPlaylist || !isCurrentItem) {
                                activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                    }

                    // Syncs the playing state
                    if (playingThisPlaylist && isCurrentItem) {
                        // The state is written on every pass for the current track, so dirty is
                        // true on each run while it plays or pauses, even when the status did not
                        // change. A stopped player writes nothing here.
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
            // No audio service: only clears cache marks
            int playlistSize = activity.playlist.size();

            // No play state is read or written in this branch.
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

        // onPostExecute runs on the UI thread, which is why the adapter is told about changes here
        // rather than in doInBackground.
        if (!isCancelled() && hasChanges.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
