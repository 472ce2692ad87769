/*
 * Background pass over the activity's playlist that brings each tracked cache entry in line with
 * the cache settings and the player. doInBackground clears downloaded marks the settings no longer
 * keep, stops entries left as playing or streaming that the player is not handling, starts queued
 * downloads when prefetch is on, and copies the player's state onto its current item. It returns
 * whether any entry changed, and onPostExecute uses that to decide on an adapter refresh.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheStatusTask extends AsyncTask {
    Audio63673 activity;
        
    protected final Object doInBackground(Object[] args) {
        boolean modified = false;
        // With no playlist or no cache service the pass does nothing and returns false.
        if (activity.playlist != null && activity.audioCacheService != null) {
            boolean keepCached = CacheSettings.isCacheEnabled();
            boolean queueDownloads = CacheSettings.isPrefetchEnabled();
            if (activity.audioService != null) {
                // isPlaylist tells whether the player holds this same list; when it does not, the
                // current item is AudioItem.empty() for the isCurrent comparisons below.
                boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem curItem;
                if (isPlaylist)
                    curItem = activity.audioService.getCurrentItem();
                else
                    curItem = AudioItem.empty();
                int count = activity.playlist.size();
                String key;
                // isCancelled is checked before each item, so a cancel stops the loop between
                // items while changes already made remain.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        key = item.getUri();
                        boolean isCurrent = item.isSameAs(curItem);
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem existing = activity.audioCacheService.getItem(key);
                            if (existing.isDownloaded()) {
                                // The downloaded mark is kept only when keep-cached is on and the file is cached
                                boolean keep = keepCached && activity.isCached(key);
                                if (!keep) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    modified = true;
                                }
                            }
                            CacheState status = existing.getState();
                            // The else branch runs only when prefetch is on and the entry is
                            // QUEUED; every other case checks for a stale state instead. Example:
                            // an entry marked PLAYING while the player holds another list is set
                            // to STOPPED and modified becomes true.
                            if (!queueDownloads || status != CacheState.QUEUED) {
                                if (status == CacheState.PLAYING ||
                                    status == CacheState.STREAMING) {
                                    if (!isPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            } else {
                                // Cacheable items that are not live streams start downloading;
                                // this does not set modified, so on its own it causes no adapter
                                // refresh.
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                        }
                        // Mirror the player's state on the item it is currently handling
                        if (isPlaylist && isCurrent) {
                            // A current item that is neither playing nor paused keeps whatever
                            // status it already had.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player service only the downloaded marks are rechecked; statuses are
                // left untouched.
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (activity.audioCacheService.isTracked(key)) {
                            CacheItem existing = activity.audioCacheService.getItem(key);
                            if (existing.isDownloaded()) {
                                boolean keep = keepCached && activity.isCached(key);
                                if (!keep) {
                                    activity.audioCacheService.setDownloaded(key, false);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(modified);
    }
        
    protected final void onCancelled() {}
        
    protected final void onPostExecute(Object result) {
        Boolean modified = (Boolean) result;
        // A cancelled task skips the refresh even if its pass had changed entries.
        if (!isCancelled() && modified) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
