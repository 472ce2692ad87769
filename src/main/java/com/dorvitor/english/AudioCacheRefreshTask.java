/*
 * Brings the cache entry of each item in Audio63639's playlist in line with storage and the
 * playback service, off the UI thread, then refreshes the list if anything changed. doInBackground
 * walks the playlist once, clears downloaded flags that storage no longer backs, starts queued
 * downloads when prefetch is allowed, and moves playing, streaming and paused states onto the item
 * the service is on. The Boolean it returns reaches onPostExecute on the UI thread, which calls
 * notifyDataSetChanged only when the task was not cancelled. The audio field has no constructor to
 * set it and must be assigned before the task runs.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class AudioCacheRefreshTask extends AsyncTask
{
    /**
     * Read on the background thread for its playlist, cache service and audio service; it is
     * dereferenced with no null check.
     */
    Audio63639 audio;
    
    // Brings the cached items' states in line with storage and playback; returns whether any changed
    protected final Object doInBackground(final Object... array) {
        boolean changed = false;
        // Both the playlist and the cache service are needed; if either is missing, the task
        // returns false and nothing is touched.
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            final boolean storageAvailable = CacheSettings.isCacheEnabled();
            final boolean downloadAllowed = CacheSettings.isPrefetchEnabled();
            // Without a bound audio service only the downloaded-flag check runs, in the second
            // loop.
            if (this.audio.audioService != null) {
                final boolean isCurrentPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                AudioItem currentItem;
                // When the service plays another playlist, items are compared against
                // AudioItem.empty() instead of the service's current item.
                if (isCurrentPlaylist) {
                    currentItem = this.audio.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                for (int count = this.audio.playlist.size(), i = 0; i < count; ++i) {
                    // Checked before each item so a cancel stops the walk early; changes already
                    // made stay, but onPostExecute then skips the refresh.
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = this.audio.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();
                        final boolean isCurrentItem = item.isSameAs(currentItem);
                        // Only tracked keys have cache entries to adjust; an untracked current
                        // item can still get a playback status below.
                        if (this.audio.audioCacheService.isTracked(key)) {
                            final CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                            // The downloaded flag is cleared when storage is unavailable or the
                            // isCachedLocally check fails for this key.
                            if (cacheItem.isDownloaded() && (!storageAvailable || !this.audio.isCachedLocally(key))) {
                                this.audio.audioCacheService.setDownloaded(key, false);
                                changed = true;
                            }
                            final CacheState state = cacheItem.getState();
                            // Starting a queued download does not set changed, so it alone never
                            // refreshes the list.
                            if (downloadAllowed && state == CacheState.QUEUED) {
                                // Live streams and items that are not cacheable stay queued even
                                // when prefetch is on.
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                            else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                // A PLAYING or STREAMING status left on an item that is no longer
                                // the service's current one, or on any item of a playlist the
                                // service is not playing, is reset to STOPPED.
                                this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The status is written on every run while the current item plays or is
                        // paused, so changed is true and the list refreshes each time. Any other
                        // service state leaves the status alone.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (this.audio.audioService.isPaused()) {
                                this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                // Same downloaded-flag rule as the first loop; without a service, no statuses are
                // changed.
                for (int count = this.audio.playlist.size(), j = 0; j < count; ++j) {
                    if (this.isCancelled()) {
                        break;
                    }
                    final AudioItem item = this.audio.playlist.getItem(j);
                    if (item != null) {
                        final String key = item.getUri();
                        if (this.audio.audioCacheService.isTracked(key) && this.audio.audioCacheService.getItem(key).isDownloaded() && (!storageAvailable || !this.audio.isCachedLocally(key))) {
                            this.audio.audioCacheService.setDownloaded(key, false);
                            changed = true;
                        }
                    }
                }
            }
        }
        else if (this.audio.playlist != null) {
            // Both fallback branches leave the result false.
            changed = false;
        }
        else {
            changed = false;
        }
        // The class is a raw AsyncTask, so the result is boxed and passed on as an Object.
        return new Boolean(changed);
    }
    
    /**
     * Nothing to undo on cancel; AsyncTask calls this instead of onPostExecute, so no refresh
     * happens.
     */
    protected final void onCancelled() {
    }
    
    protected final void onPostExecute(final Object o) {
        final Boolean result = (Boolean)o;
        // Unboxes the result; the list is redrawn only for an uncancelled run that changed
        // something.
        if (!this.isCancelled() && result) {
            // The list adapter must be a BaseAdapter, or this cast throws.
            final BaseAdapter baseAdapter = (BaseAdapter)this.audio.getListAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }
}
