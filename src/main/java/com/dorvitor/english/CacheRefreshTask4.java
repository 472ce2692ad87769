/*
 * Runs off the UI thread over every item of the activity's playlist, clearing saved flags that
 * keepOnDisk no longer backs. When a player service is bound, it also starts queued prefetches,
 * resets stale play marks and records the current item's live state. The result tells
 * onPostExecute whether any record changed, and only then is the list adapter told to redraw.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries in line with the playlist and the player's state
final class CacheRefreshTask4 extends AsyncTask<Object,Object,Boolean> {
    /**
     * Has no constructor, so it must be set before execute; doInBackground reads it without a null
     * check.
     */
    Audio63634 activity;

    @Override
    protected final Boolean doInBackground(Object[] params) {
        boolean retVal = false;
        // Missing playlist or cache service means nothing changes and the result is false.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both settings are read once per run, not per item.
            final boolean navKeep = CacheSettings.isCacheEnabled();
            final boolean navCache = CacheSettings.isPrefetchEnabled();
            if (activity.audioService != null) {
                // AudioItem.empty() is used as current when another playlist is playing, and each
                // item's playing flag comes from comparing against it.
                boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem current = playlistPlaying ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                // Cancellation is checked between items, and changes already made are kept.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean playing = item.isSameAs(current);
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem stats = activity.audioCacheService.getItem(url);
                            if (stats.isDownloaded()) {
                                // A saved entry keeps its flag only while keeping is enabled and
                                // keepOnDisk accepts the url; otherwise the flag is cleared and a
                                // redraw is requested.
                                boolean keep = navKeep && activity.keepOnDisk(url);
                                if (!keep) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    retVal = true;
                                }
                            }
                            CacheState cacheState = stats.getState();
                            // A queued, cacheable, non-live item starts downloading when prefetch
                            // is on; this alone does not set retVal.
                            if (navCache && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark left on any item that is not the
                                // current one of the playing playlist becomes STOPPED.
                                if (!playlistPlaying || !playing) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    retVal = true;
                                }
                            }
                        }

                        // The current item takes STREAMING, PLAYING or PAUSED from the player; in
                        // any other player state it is left unchanged.
                        if (playlistPlaying && playing) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheState.STREAMING);
                                    retVal = true;
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheState.PLAYING);
                                    retVal = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheState.PAUSED);
                                retVal = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only the saved flags are checked.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem stats = activity.audioCacheService.getItem(url);
                            if (stats.isDownloaded()) {
                                boolean keep = navKeep && activity.keepOnDisk(url);
                                if (!keep) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    retVal = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(retVal);
    }

    @Override
    protected final void onPostExecute(Boolean reload) {
        // Only a finished, changed refresh redraws; the cast assumes a BaseAdapter.
        if (!isCancelled() && reload) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cancellation needs no cleanup here.
     */
    @Override
    protected final void onCancelled() {
    }
}
