/*
 * Runs on a background thread to bring the cache service's records for each item of the activity's
 * playlist in line with the disk and the player, then on the UI thread redraws the list if any
 * record changed. With a player service bound, doInBackground also starts queued prefetches,
 * resets stale PLAYING or STREAMING marks to STOPPED and marks the current item from the live
 * player state. Without one it only clears saved flags that should no longer hold. The Boolean
 * result carries "something changed" from doInBackground to onPostExecute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class ActiveCacheRefreshTask extends AsyncTask<Object,Object,Boolean> {
    /**
     * There is no constructor that sets this, so it must be assigned before execute; if it is
     * null, doInBackground throws on its first line.
     */
    Audio63635 activity;

    @Override
    protected final Boolean doInBackground(Object[] params) {
        boolean retVal = false;
        // Without a playlist or a cache service nothing is checked and the result stays false, so
        // the list is not redrawn.
        if (activity.playlist != null && activity.audioCacheService != null) {
            // Both settings are read once per run, so a change made while the loop is running only
            // takes effect on the next refresh.
            final boolean navKeep = CacheSettings.isCacheEnabled();
            final boolean navCache = CacheSettings.isPrefetchEnabled();
            if (activity.audioService != null) {
                // Player state applies only when the service plays this same playlist; otherwise
                // current is AudioItem.empty() and each item's playing flag comes from comparing
                // against it.
                boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem current = playlistPlaying ?
                    activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();
                // isCancelled is checked before each item, so a cancelled refresh stops between
                // items and keeps the records it already changed.
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        boolean playing = item.isSameAs(current);
                        // Untracked items skip the record checks but can still be marked from the
                        // player state below.
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem stats = activity.audioCacheService.getItem(url);
                            if (stats.isDownloaded()) {
                                // A saved entry stays saved only while keeping is enabled and
                                // isTrackCached finds its file.
                                boolean keep = navKeep && Audio63635.isTrackCached(activity, url);
                                if (!keep) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    retVal = true;
                                }
                            }
                            CacheState cacheState;
                            cacheState = stats.getState();
                            // With prefetch on, a QUEUED record of a cacheable, non-live item
                            // starts a download; this does not set retVal, so a download start
                            // alone never causes a redraw.
                            if (navCache && cacheState == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) {
                                // A leftover PLAYING or STREAMING mark is reset when this playlist
                                // is not playing or this is not the current item, e.g. after the
                                // player moves from item 2 to item 3, item 2 becomes STOPPED.
                                if (!playlistPlaying || !playing) {
                                    activity.audioCacheService.setStatus(url, CacheState.STOPPED);
                                    retVal = true;
                                }
                            }
                        }

                        // The current item gets STREAMING, PLAYING or PAUSED from the service; if
                        // the player is none of these, its record is left as is.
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
                // With no player service only saved flags are checked; play states stay untouched
                // because there is nothing to compare them with.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem stats = activity.audioCacheService.getItem(url);
                            if (stats.isDownloaded()) {
                                boolean keep = navKeep && Audio63635.isTrackCached(activity, url);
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
        // Boxed and passed by AsyncTask to onPostExecute on the UI thread.
        return new Boolean(retVal);
    }

    @Override
    protected final void onPostExecute(Boolean reload) {
        // notifyDataSetChanged makes the rows redraw with the new cache states; the cast assumes
        // the list adapter is a BaseAdapter.
        if (!isCancelled() && reload) {
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, and no cleanup is needed.
     */
    @Override
    protected final void onCancelled() {
    }
}
