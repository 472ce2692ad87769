/*
 * Refreshes the cache state of every track in the activity's playlist on a worker thread, then
 * redraws the list if anything changed. Downloaded entries lose their downloaded flag unless
 * cache-only mode is on and the track is cached. With the audio service bound, it also starts
 * prefetch downloads and marks the current track as streaming, playing or paused. Stale playing or
 * streaming marks become stopped.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Class used to refresh the cache state of a playlist.
 *
 */

final class CacheRefreshTask2 extends AsyncTask<Object, Object, Object> {

    /**
     * Must be assigned before execute, because doInBackground dereferences it without a null
     * check.
     */
    Audio63502 activity; // activity holds reference to parent activity

    /**
     * This method is invoked on the worker thread with the parameters passed
     * to execute(Params...).
     *
     * @param params The parameters of the task, which in this case is not used.
     * @return Returns whether or not cache state was changed.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        boolean changed = false;
        // Without both a playlist and the cache service the task does nothing and reports no
        // change.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean cacheOnlyMode = CacheSettings.isCacheEnabled();
            boolean streamAllMode = CacheSettings.isPrefetchEnabled();
            if (activity.audioService != null) {
                boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, the empty item is compared instead of the
                // service's current item.
                AudioItem nowPlaying = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks; i++) {
                    if (!isCancelled()) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String trackId = track.getUri();
                            boolean isNowPlaying = track.isSameAs(nowPlaying);
                            if (activity.audioCacheService.isTracked(trackId)) {
                                CacheItem item = activity.audioCacheService.getItem(trackId);
                                if (item.isDownloaded()) {
                                    // For example, with cache-only mode on and isCached true the
                                    // flag is kept; with the mode off the flag is cleared and
                                    // changed becomes true.
                                    boolean skipEviction = cacheOnlyMode ? activity.audioCacheService.isCached(trackId) : false;
                                    if (!skipEviction) {
                                        activity.audioCacheService.setDownloaded(trackId, false);
                                        changed = true;
                                    }
                                }
                                CacheState state = item.getState();
                                // In prefetch mode a queued track starts downloading only if it is
                                // cacheable and not a live stream; this branch never sets changed.
                                if (streamAllMode && state == CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.getType().isLiveStream()) {
                                        activity.audioCacheService.startDownload(track.getUri(), false, false);
                                    }
                                } else {
                                    if ((state == CacheState.PLAYING || state == CacheState.STREAMING)) {
                                        // A playing or streaming mark is reset to STOPPED unless
                                        // the track is the current item of the playlist being
                                        // played.
                                        if (!isPlayingThisPlaylist || !isNowPlaying) {
                                            activity.audioCacheService.setStatus(trackId, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // This runs for every track, tracked or not, so the current track gets
                            // its status even without an existing cache entry. If the service is
                            // neither playing nor paused, its status is left unchanged.
                            if (isPlayingThisPlaylist && isNowPlaying) {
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
                        // A cancel stops the loop at once; tracks after this index keep their old
                        // state.
                        break;
                    }
                }
            } else {
                // Without the audio service only the eviction step runs; no statuses are set and
                // no downloads start.
                int numTracks = activity.playlist.size();
                for (int i = 0; i < numTracks && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String trackId = track.getUri();
                        if (activity.audioCacheService.isTracked(trackId)) {
                            if (activity.audioCacheService.getItem(trackId).isDownloaded()) {
                                boolean skipEviction = cacheOnlyMode ? activity.audioCacheService.isCached(trackId) : false;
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
        return new Boolean(changed);
    }

    /**
     * Application can do UI thread processing here.
     *
     * @param result Result returned by doInBackground().
     */
    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // A cancelled task never redraws, even if statuses were already changed.
        if (!isCancelled() && changed) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancelling skips onPostExecute, so the list is not refreshed for changes the task already
     * made.
     */
    @Override
    protected final void onCancelled() {
        // No action
    }

}
