package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles each item's cache state with the service and returns whether
 * anything changed. The audio field must be set before execute().
 */
final class CacheStateRefreshTask3 extends AsyncTask<Object, Void, Boolean> {
    Audio63484 audio;

    @Override
    protected Boolean doInBackground(Object... params) {
        boolean refreshNeeded = false;

        if (audio.playlist == null || audio.cacheService == null) {
            // Without a playlist or cache service nothing can be checked, so the list is not
            // refreshed.
            return new Boolean(false);
        }

        boolean keepPlayed = CacheSettings.isCacheEnabled();
        boolean downloadOnAdd = CacheSettings.isPrefetchEnabled();

        // Determine what track is actually playing (only known once the service is initialized)
        boolean isServicePlaylist = false;
        // Stays null without the service, so isPlayingThis is false for every item.
        AudioItem serviceCurrentItem = null;

        if (audio.audioService != null) {
            // Check if service is playing THIS specific playlist instance
            isServicePlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

            // Only get current item if service is for this playlist
            if (isServicePlaylist) {
                serviceCurrentItem = audio.audioService.getCurrentItem();
            } else {
                // Another playlist is playing, so no item here counts as current.
                serviceCurrentItem = AudioItem.empty();
            }
        }

        // Size is read once. Checking isCancelled on each pass lets cancel(true) stop the scan
        // early.
        int size = audio.playlist.size();
        // Stops when the task is cancelled
        for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = audio.playlist.getItem(i);
            if (item == null) continue;

            String key = item.getUri();
            boolean isPlayingThis = (audio.audioService != null && item.isSameAs(serviceCurrentItem));

            // Handle cache tracked items
            if (audio.cacheService.isTracked(key)) {
                CacheItem cacheItem = audio.cacheService.getItem(key);

                // Handle completed items
                if (cacheItem.isDownloaded()) {
                    // With keepPlayed off, every downloaded item is reset. With it on, only items
                    // that isCached rejects are reset.
                    if (!keepPlayed || !audio.cacheService.isCached(key)) {
                        // Reset completed item
                        audio.cacheService.setDownloaded(key, false);
                        refreshNeeded = true;
                    }
                }

                // Without the service only completed items are handled
                if (audio.audioService != null) {
                    // Handle active operations
                    CacheState state = cacheItem.getState();
                    // Queued items start downloading only for streamable, non-local sources, and
                    // this does not set refreshNeeded.
                    if (downloadOnAdd && state == CacheState.QUEUED) {
                        // Auto-download queued item
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                            audio.cacheService.startDownload(item.getUri(), false, false);
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // Only reset playing/streaming states if track is NOT the current service item
                        boolean shouldReset = true;
                        // Leaves the current service item alone. Every other PLAYING or STREAMING
                        // item becomes STOPPED.
                        if (isServicePlaylist && isPlayingThis) {
                            // Track IS currently playing - don't reset it
                            shouldReset = false;
                        }

                        if (shouldReset) {
                            // Inactive playing/streaming item
                            audio.cacheService.setStatus(key, CacheState.STOPPED);
                            refreshNeeded = true;
                        }
                    }
                }
            }

            // Update current playing item status (PLAYING, STREAMING, PAUSED)
            if (isServicePlaylist && isPlayingThis) {
                // Runs for tracked and untracked items alike. A stopped service leaves the status
                // untouched.
                if (audio.audioService.isPlaying()) {
                    if (audio.audioService.isStreaming()) {
                        // Streaming
                        audio.cacheService.setStatus(key, CacheState.STREAMING);
                        refreshNeeded = true;
                    } else {
                        // Playing
                        audio.cacheService.setStatus(key, CacheState.PLAYING);
                        refreshNeeded = true;
                    }
                } else if (audio.audioService.isPaused()) {
                    audio.cacheService.setStatus(key, CacheState.PAUSED);
                    refreshNeeded = true;
                }
                // If stopped, leave status as-is (already marked STOPPED above if needed)
            }
        }

        return new Boolean(refreshNeeded);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread and is skipped after cancel or when nothing changed.
        if (!isCancelled() && result) {
            // Refresh list only if changes were made
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Task was cancelled - do nothing
    }
}
