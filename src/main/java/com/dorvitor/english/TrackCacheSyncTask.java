/*
 * Walks the Audio63677 screen's playlist in the background and brings the cache service's records
 * in line with cached files and with the player, returning whether any record changed.
 * onPostExecute then refreshes the list adapter on the UI thread unless the task was cancelled.
 * The audio field must be assigned before execute, since the constructor leaves it null. Without a
 * bound audio service, only the downloaded flags are checked.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class TrackCacheSyncTask extends AsyncTask {
    Audio63677 audio;

    TrackCacheSyncTask() {
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] paramsArray) {
        CacheItem cacheItem;
        CacheState cacheState;
        String trackKey;
        boolean downloadsChanged = false;
        AudioItem currentItem;
        int count;
        int i;
        boolean isCurrent;
        // With no playlist or no cache service, nothing is touched and the result is false.
        if (this.audio.playlist != null && this.audio.audioCacheService != null) {
            boolean deleteFinished = CacheSettings.isCacheEnabled();
            boolean keepQueued = CacheSettings.isPrefetchEnabled();
            if (this.audio.audioService != null) {
                // isCurrent is true when this screen's playlist is the one loaded in the service;
                // only then does the service's current item count.
                isCurrent = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
                if (isCurrent) {
                    currentItem = this.audio.audioService.getCurrentItem();
                } else {
                    // When the playlists differ, the placeholder's comparison result never
                    // matters, since every later use of isCurrentTrack is guarded by isCurrent.
                    currentItem = AudioItem.empty();
                }
                count = this.audio.playlist.size();
                // isCancelled is checked before each track, so a cancel stops the walk between
                // tracks and keeps the changes already made.
                for (i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = this.audio.playlist.getItem(i);
                    if (track != null) {
                        boolean isCurrentTrack;
                        trackKey = track.getUri();
                        isCurrentTrack = track.isSameAs(currentItem);
                        if (this.audio.audioCacheService.isTracked(trackKey)) {
                            cacheItem = this.audio.audioCacheService.getItem(trackKey);
                            if (cacheItem.isDownloaded()) {
                                // A downloaded record stays downloaded only when caching is
                                // enabled and isFileCached finds the file; for example, with
                                // caching off, every downloaded track is marked not downloaded.
                                if (!(deleteFinished && this.audio.isFileCached(trackKey))) {
                                    this.audio.audioCacheService.setDownloaded(trackKey, false);
                                    downloadsChanged = true;
                                }
                            }
                            cacheState = cacheItem.getState();
                            // With prefetch on, a QUEUED track is sent to startDownload if it is
                            // cacheable and not a live stream; this alone does not set
                            // downloadsChanged.
                            if (keepQueued && cacheState == CacheState.QUEUED) {
                                if (track.isCacheable() && !track.getType().isLiveStream()) {
                                    this.audio.audioCacheService.startDownload(track.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isCurrent || !isCurrentTrack)) {
                                this.audio.audioCacheService.setStatus(trackKey, CacheState.STOPPED);
                                downloadsChanged = true;
                            }
                        }
                        // The current item then takes STREAMING, PLAYING or PAUSED from the live
                        // service, whether or not isTracked was true for it; when the service is
                        // neither playing nor paused, its status is left alone.
                        if (isCurrent && isCurrentTrack) {
                        	if (this.audio.audioService.isPlaying()) {
                                if (this.audio.audioService.isStreaming()) {
                                    this.audio.audioCacheService.setStatus(trackKey, CacheState.STREAMING);
                                    downloadsChanged = true;
                                } else {
                                    this.audio.audioCacheService.setStatus(trackKey, CacheState.PLAYING);
                                    downloadsChanged = true;
                                }
                            } else if (this.audio.audioService.isPaused()) {
                            	this.audio.audioCacheService.setStatus(trackKey, CacheState.PAUSED);
                                downloadsChanged = true;
                            }
                        }
                    }
                }
            } else {
                count = this.audio.playlist.size();
                downloadsChanged = false;
                for (i = 0; i < count && !isCancelled(); i++) {
                    currentItem = this.audio.playlist.getItem(i);
                    if (currentItem != null) {
                        trackKey = currentItem.getUri();
                        if (this.audio.audioCacheService.isTracked(trackKey)) {
                            cacheItem = this.audio.audioCacheService.getItem(trackKey);
                            if (cacheItem.isDownloaded()) {
                                if (!(deleteFinished && this.audio.isFileCached(trackKey))) {
                                	this.audio.audioCacheService.setDownloaded(trackKey, false);
                                    downloadsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return new Boolean(downloadsChanged);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Boolean result = (Boolean) obj;
        // A cancelled task never refreshes the adapter, even if records changed.
        if (!isCancelled() && result.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) this.audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
