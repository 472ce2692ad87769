/*
 * Runs off the main thread to bring the cache service's records for the activity's playlist into
 * line with the files on disk and with the playback service. For each item with a tracked key it
 * may drop the downloaded mark, start a queued download or reset a stale PLAYING or STREAMING
 * state. The current item of a matching playlist takes the service's live state. doInBackground
 * reports whether any record changed, and onPostExecute then redraws the list. The activity field
 * must be set before execute, since nothing in this class assigns it.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncBackupTask extends AsyncTask {
    Audio63628 activity;

    protected final Object doInBackground(Object[] params) {
        boolean result = false;
        boolean changed = false;
        if(this.activity.playlist != null && this.activity.cacheService != null) {
            // Both settings are read once per run; a change made while the loop runs takes effect
            // on the next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoCacheEnabled = CacheSettings.isPrefetchEnabled();
            String key;
            if(this.activity.audioService != null) {
                // When the activity and the service hold different playlists, no item counts as
                // current: the comparison runs against AudioItem.empty(), and every branch that
                // needs a current item also needs samePlaylist.
                boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                AudioItem currentItem = null;
                if(samePlaylist) {
                    currentItem = this.activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }

                int count = this.activity.playlist.size();
                int index = 0;

                while(true) {
                    // Cancellation is checked before each item, so a cancelled run stops early and
                    // still returns the changes made so far.
                    if(index >= count || this.isCancelled()) {
                        return new Boolean(changed);
                    }

                    AudioItem item = this.activity.playlist.getItem(index);
                    if(item != null) {
                        key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if(this.activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            // An entry stays marked cached only when caching is enabled and
                            // isCached returns true for its key.
                            if(cacheItem.isDownloaded()) {
                                boolean fileAvailable = false;
                                if(cacheEnabled) {
                                    fileAvailable = Audio63628.isCached(this.activity, key);
                                }

                                if(!fileAvailable) {
                                    this.activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }

                            // With auto-cache on, a QUEUED item with an incomplete download is
                            // passed to startDownload, and changed stays as it is. Otherwise a
                            // PLAYING or STREAMING item that is not the current one becomes STOPPED.
                            CacheState state = cacheItem.getState();
                            if(autoCacheEnabled && state == CacheState.QUEUED) {
                                // Only cacheable items whose type is not a live stream are
                                // downloaded; the rest stay QUEUED.
                                if(item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.activity.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // Example: an item still marked PLAYING after the service has
                                // moved to another track becomes STOPPED and sets changed.
                                this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Runs even when the key is not tracked. Playing while streaming gives
                        // STREAMING, playing otherwise gives PLAYING, and paused gives PAUSED; in
                        // any other service state the record is left as it is.
                        if(samePlaylist && isCurrent) {
                            if(this.activity.audioService.isPlaying()) {
                                if(this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if(this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                    ++index;
                }
            } else {
                // Without a playback service only the file check runs; no state is reset or set
                // from playback.
                int count = this.activity.playlist.size();
                int index = 0;

                while(true) {
                    if(index >= count || this.isCancelled()) {
                        return new Boolean(changed);
                    }

                    AudioItem item = this.activity.playlist.getItem(index);
                    if(item != null) {
                        key = item.getUri();
                        if(this.activity.cacheService.isTracked(key) && this.activity.cacheService.getItem(key).isDownloaded()) {
                            boolean fileAvailable = false;
                            if(cacheEnabled) {
                                fileAvailable = Audio63628.isCached(this.activity, key);
                            }

                            if(!fileAvailable) {
                                this.activity.cacheService.setDownloaded(key, false);
                                result = true;
                                changed = true;
                            }
                        }
                    }

                    ++index;
                }
            }
        } else {
            if(this.activity.playlist != null) {
                ;
            }

            result = false;
        }

        // Reached only when the playlist or the cache service is null, because both loops return
        // from inside; the list is then not redrawn.
        return new Boolean(result);
    }

    protected final void onCancelled() {
    }

    /**
     * A cancelled run never redraws, even after reporting a change, and a list with no adapter is
     * skipped.
     */
    protected final void onPostExecute(Object value) {
        Boolean changed = (Boolean)value;
        if(!this.isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }
}
