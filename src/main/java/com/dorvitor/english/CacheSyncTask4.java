/*
 * Runs in the background for an Audio63627 activity, checking the cache service's record for each
 * playlist item against the cache file on disk and against what the playback service is doing. A
 * tracked item can lose its downloaded mark, have a queued download started, or have a leftover
 * PLAYING or STREAMING state set to STOPPED. The current item of a matching playlist takes the
 * service's live state. The Boolean result tells onPostExecute whether to refresh the list. The
 * activity field has to be assigned before execute because the class never sets it.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask4 extends AsyncTask {
    Audio63627 activity;

    protected final Object doInBackground(Object[] params) {
        boolean result = false;
        boolean changed = false;
        if(this.activity.playlist != null && this.activity.cacheService != null) {
            // Read once before the loop, so each run works with one consistent pair of settings.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean autoCacheEnabled = CacheSettings.isPrefetchEnabled();
            String key;
            if(this.activity.audioService != null) {
                // With differing playlists the current item is AudioItem.empty(), and any PLAYING
                // or STREAMING record is reset because the stop test accepts a false samePlaylist.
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
                    // Checked per item: cancelling mid-run ends the loop at the next item and
                    // returns whatever changed up to then.
                    if(index >= count || this.isCancelled()) {
                        return new Boolean(changed);
                    }

                    AudioItem item = this.activity.playlist.getItem(index);
                    if(item != null) {
                        key = item.getUri();
                        boolean isCurrent = item.isSameAs(currentItem);
                        if(this.activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(key);
                            // An entry marked cached keeps that mark only if caching is enabled
                            // and hasCacheFile returns true for its key.
                            if(cacheItem.isDownloaded()) {
                                boolean fileAvailable = false;
                                if(cacheEnabled) {
                                    fileAvailable = this.activity.hasCacheFile(key);
                                }

                                if(!fileAvailable) {
                                    this.activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }

                            // With auto-cache on, a QUEUED item whose download is incomplete is
                            // passed to startDownload, and this does not set changed.
                            // Otherwise a PLAYING or STREAMING state left on an item that is not
                            // the current one is reset to STOPPED.
                            CacheState state = cacheItem.getState();
                            if(autoCacheEnabled && state == CacheState.QUEUED) {
                                // Non-cacheable items and live streams are skipped and keep their
                                // QUEUED state.
                                if(item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.activity.cacheService.startDownload(item.getUri(), false, false);
                                }
                            } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // Example: a record left STREAMING for a track the service is no
                                // longer on is set to STOPPED here.
                                this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Independent of isTracked, so setStatus is called for the current key
                        // even when isTracked returned false; a service that is neither playing
                        // nor paused changes nothing.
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
                // With no playback service, only stale downloaded marks are cleared and playback
                // states stay as stored.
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
                                fileAvailable = this.activity.hasCacheFile(key);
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

        // Only a null playlist or a null cache service gets here, as both loops return directly;
        // the answer is then false.
        return new Boolean(result);
    }

    protected final void onCancelled() {
    }

    /**
     * Skips the refresh after cancellation, even for a true result, and skips it when the list has
     * no adapter.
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
