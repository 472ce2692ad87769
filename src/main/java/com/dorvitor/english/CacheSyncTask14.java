/*
 * Works off the UI thread over the activity's playlist, checking each track's cache record against
 * the cache settings and the audio service and writing corrections back to the cache service. With
 * an audio service it also clears stale playing marks, starts prefetch downloads and marks the
 * current track; without one it only clears download flags. The boolean from doInBackground
 * reaches onPostExecute on the UI thread. The activity field must be set before execute, because
 * doInBackground reads it without a null check.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the player state;
// the result tells whether the list needs to be redrawn.
final class CacheSyncTask14 extends AsyncTask {
    Audio63458 activity;

    protected final Object doInBackground(Object params[]) {

        // Set by any single flag or status write, so one change anywhere is enough to redraw the
        // whole list.
        boolean refresh = false;

        // Without a playlist or a cache service nothing is checked and false is returned.
        if (activity.playlist != null
            && activity.cacheService != null) {
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean preload = CacheSettings.isPrefetchEnabled();

            if (activity.audioService != null) {
                boolean currentPlaylist = activity.playlist
                    .isSamePlaylist(activity.audioService.getPlaylist());
                // When the service holds another playlist, currentItem is AudioItem.empty().
                // currentPlaylist being false then keeps every track out of the current-track
                // block below, whatever isSameAs returns.
                AudioItem currentItem = currentPlaylist ? activity.audioService
                    .getCurrentItem() : AudioItem
                    .empty();

                int max = activity.playlist.size();

                for (int i = 0; i < max; i++) {

                    // Cancelling stops the loop part way, and changes already written stay in the
                    // cache service; AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String audioItemPath = audioItem.getUri();
                        boolean sameItem = audioItem.isSameAs(currentItem);

                        // Only tracks the cache service already tracks are corrected here;
                        // untracked tracks go straight to the current-track check.
                        if (activity.cacheService.isTracked(audioItemPath)) {
                            CacheItem cacheItem = activity.cacheService
                                .getItem(audioItemPath);

                            // Reset downloaded items that no longer qualify.
                            if (cacheItem.isDownloaded()
                                && !(cacheEnabled && activity
                                .cacheService.isCached(audioItemPath))) {
                                // Example: the cache is switched off in settings and an item is
                                // marked downloaded, so cacheEnabled is false and the flag is
                                // cleared even if the file is still cached.
                                activity.cacheService
                                    .setDownloaded(audioItemPath,
                                        false);
                                refresh = true;
                            }

                            CacheState status = cacheItem.getState();

                            if (preload
                                && status == CacheState.QUEUED) {

                                // Queued items are downloaded when
                                // preloading is enabled.
                                if (audioItem.isCacheable()
                                    && !audioItem.getType().isLiveStream()) {
                                    // Live streams and non-cacheable items are never started, so
                                    // they stay QUEUED.
                                    activity.cacheService.startDownload(
                                        audioItem.getUri(), false,
                                        false);
                                }
                            } else if ((status == CacheState.PLAYING || status == CacheState.STREAMING)
                                && (!currentPlaylist || !sameItem)) {
                                // This item is marked as playing, while
                                // it's not...
                                activity.cacheService.setStatus(
                                    audioItemPath,
                                    CacheState.STOPPED);
                                // The reset skips the current track of the current playlist, so a
                                // playing track is never set to STOPPED here.
                                refresh = true;
                            }
                        }

                        // Only this block writes the current track's status. If the service is
                        // neither playing nor paused, the status is left as it was.
                        if (currentPlaylist && sameItem) {
                            // Mark the current as playing or paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                        audioItemPath,
                                        CacheState.STREAMING);
                                    refresh = true;
                                } else {
                                    activity.cacheService.setStatus(
                                        audioItemPath,
                                        CacheState.PLAYING);
                                    refresh = true;
                                }
                            } else if (activity.audioService
                                .isPaused()) {
                                activity.cacheService.setStatus(
                                    audioItemPath,
                                    CacheState.PAUSED);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service there is no play state to judge, so only stale download
                // flags are cleared.
                int max = activity.playlist.size();

                for (int i = 0; i < max; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem check = activity.playlist
                        .getItem(i);

                    if (check != null) {
                        String checkPath = check.getUri();

                        if (activity.cacheService.isTracked(checkPath)
                            && activity.cacheService.getItem(checkPath).isDownloaded()
                            && !(cacheEnabled && activity
                            .cacheService.isCached(checkPath))) {
                            activity.cacheService.setDownloaded(
                                checkPath, false);
                            refresh = true;
                        }
                    }
                }
            }
        }

        // The flag is boxed because this raw AsyncTask passes its result as Object to
        // onPostExecute.
        return new Boolean(refresh);
    }

    protected final void onCancelled() {

    }

    protected final void onPostExecute(Object result) {
        Boolean refresh = (Boolean) result;

        // A redraw happens only when something changed and the task was not cancelled; a null list
        // adapter is skipped.
        if (!isCancelled() && refresh.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
