package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Class used to refresh the cache state of a playlist.
 *
 */

final class CacheStateRefreshTask extends AsyncTask {

    /**
     * Must be set before execute(). doInBackground dereferences it without a null check.
     */
    Audio63501 activity; // activity holds reference to parent activity

    /**
     * This method is invoked on the worker thread with the parameters passed
     * to execute(Params...).
     *
     * @param params The parameters of the task, which in this case is not used.
     * @return Returns whether or not cache state was changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Nothing to do without a playlist and a cache service
        boolean changed = false;
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both preferences are read once per run, so a change made during a run applies on the
            // next refresh.
            boolean cacheOnlyMode = CacheSettings.isCacheEnabled();
            boolean streamAllMode = CacheSettings.isPrefetchEnabled();
            // With the audio service available, also reflect the playback state
            if (activity.audioService != null) {
                // When another playlist is playing, nowPlaying is the empty item. Every use of
                // isNowPlaying below also requires isPlayingThisPlaylist, so that match result has
                // no effect.
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem nowPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                // The size is read once, so the loop relies on the playlist not shrinking while it
                // runs.
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks; i++) {
                    // Cancellation is checked once per track. Changes already sent to the cache
                    // service stay applied.
                    if (!isCancelled()) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackId = track.getUri();
                            // Check if currently playing track
                            boolean isNowPlaying = track.isSameAs(nowPlaying);
                            // If the track has a cache entry, update its cache state
                            if (activity.audioCacheService.isTracked(trackId)) {
                                CacheItem item = activity.audioCacheService.getItem(trackId);
                                // If track is cached, evict it unless in cache-only mode and the track is locked
                                if (item.isDownloaded()) {
                                    // In cache-only mode, locked tracks keep their cached flag.
                                    // Otherwise every cached track is uncached on each refresh.
                                    boolean skipEviction = cacheOnlyMode ? activity.isCachedFile(trackId) : false;
                                    if (!skipEviction) {
                                        activity.audioCacheService.setDownloaded(trackId, false);
                                        changed = true;
                                    }
                                }
                                CacheState state = item.getState();
                                // Handle stream-all queued tracks
                                if (streamAllMode && state == CacheState.QUEUED) {
                                    // Stream-all mode re-requests caching for queued tracks that
                                    // are cacheable and not local. This does not set changed, so
                                    // no list redraw follows.
                                    if (track.isCacheable() && !track.getType().isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.getUri(), false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING entry that is not the current track
                                    // of this playlist is stale and is reset to STOPPED.
                                    if ((state == CacheState.PLAYING || state == CacheState.STREAMING)) {
                                        if (!isPlayingThisPlaylist || !isNowPlaying) {
                                            activity.audioCacheService.setStatus(trackId, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // Reflect now playing state
                            if (isPlayingThisPlaylist && isNowPlaying) {
                                // Runs even for tracks with no cache entry. Playing maps to
                                // STREAMING or PLAYING and paused maps to PAUSED. Any other player
                                // state leaves the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackId, CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackId, CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackId, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            } else {
                // Audio service not available, only evict cached tracks
                int numTracks = activity.playlist.size();
                // Without the audio service the play state is unknown. Only cached flags are
                // cleared, with the same cache-only lock exemption.
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String trackId = track.getUri();
                        if (activity.audioCacheService.isTracked(trackId)) {
                            // If track is cached, evict it unless in cache-only mode and the track is locked
                            if (activity.audioCacheService.getItem(trackId).isDownloaded()) {
                                boolean skipEviction = cacheOnlyMode ? activity.isCachedFile(trackId) : false;
                                if (!skipEviction) {
                                    activity.audioCacheService.setDownloaded(trackId, false);
                                    changed = true;
                                }
                            }
                        }

                    }
                }
            }
        }
        // Boxed because the raw AsyncTask passes results as Object. onPostExecute unboxes it.
        return new Boolean(changed);
    }

    /**
     * Application can do UI thread processing here.
     *
     * @param result Result returned by doInBackground().
     */
    @Override
    protected final void onPostExecute(Object result) {
        // If the task hasn't been cancelled and UI changed, refresh track list
        Boolean changed = (Boolean) result;
        // The result is never null, because doInBackground always returns a Boolean. The redraw is
        // skipped when the task was cancelled or nothing changed.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Nothing is undone. State already pushed to the cache service is kept.
     */
    @Override
    protected final void onCancelled() {
        // No action
    }

}
