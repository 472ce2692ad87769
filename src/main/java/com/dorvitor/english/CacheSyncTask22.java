/*
 * Background pass that brings each playlist item's cache record in line with the cache settings
 * and with what the playback service is playing. doInBackground reads the activity's playlist,
 * cache service and playback service and returns whether any record was written. onPostExecute
 * then tells the list adapter to redraw. Without a playback service, only the loaded flags are
 * revisited.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * AsyncTask that syncs the cache state of each playlist item
 * with the playback state and the cache settings.
 * 
 * Runs in background to avoid blocking UI.
 * Refreshes the list on the main thread if anything changed.
 */
final class CacheSyncTask22 extends AsyncTask {

    /**
     * Must be assigned before execute; every step dereferences it without a null check.
     */
    AudioPlayerOne activity;

    @Override
    protected final Object doInBackground(Object... params) {
        // With no playlist or no cache service there is nothing to reconcile, so the result is
        // false and no redraw happens.
        if (this.activity.playlist == null || this.activity.audioCacheService == null) {
            return new Boolean(false);
        }

        boolean changed = false;
        boolean keepCached = CacheSettings.isKeepCached();
        boolean prefetchOn = CacheSettings.isPrefetchEnabled();
        AudioItem currentTrack = null;

        if (this.activity.audioService != null) {
            // playingThis is true only when the service's playlist matches this activity's.
            // Otherwise no item here can be the current track.
            boolean playingThis = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
            if (playingThis) {
                currentTrack = this.activity.audioService.getCurrentItem();
            } else {
                currentTrack = AudioItem.emptyItem();
            }

            int count = this.activity.playlist.size();

            // Cancellation is checked before each item, so a cancel stops the loop part way.
            // Records already written stay written.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.get(i);
                // Null entries are skipped, not treated as an error.
                if (item == null) {
                    continue;
                }

                String fileKey = item.getKey();
                boolean current = item.isSameTrack(currentTrack);

                if (this.activity.audioCacheService.isTracked(fileKey)) {
                    CacheItem cached = this.activity.audioCacheService.getItem(fileKey);

                    if (cached.isLoaded()) {
                        // The loaded flag survives only when keepCached is on and the item is
                        // pinned. With keepCached off, every loaded item is cleared. For example,
                        // keepCached true and not pinned clears it and marks changed.
                        if (!keepCached || !AudioPlayerOne.isPinned(this.activity, fileKey)) {
                            this.activity.audioCacheService.setDownloaded(fileKey, false);
                            changed = true;
                        }
                    }

                    CacheState state = cached.getStatus();
                    // Prefetch starts downloads only for queued items that should be cached and
                    // whose source is not local. Starting a download does not set changed.
                    if (prefetchOn && state == CacheState.QUEUED) {
                        if (item.shouldCache() && !item.getSource().isLocal()) {
                            this.activity.audioCacheService.startDownload(item.getKey(), false, false);
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // A record still marked playing or streaming is reset to STOPPED unless it
                        // is the current track of this playlist.
                        if (!playingThis || !current) {
                            this.activity.audioCacheService.setStatus(fileKey, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current track is stamped STREAMING, PLAYING or PAUSED on every pass, even if
                // the state was already the same. While the service plays or is paused, each sync
                // therefore reports a change. A track that is neither playing nor paused is left
                // as it is.
                if (playingThis && current) {
                    if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                            this.activity.audioCacheService.setStatus(fileKey, CacheState.STREAMING);
                            changed = true;
                        } else {
                            this.activity.audioCacheService.setStatus(fileKey, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setStatus(fileKey, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
        } else {
            // Without a playback service there is no current track. Only the keepCached and pinned
            // rule for loaded flags applies.
            int count = this.activity.playlist.size();

            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = this.activity.playlist.get(i);
                if (item == null) {
                    continue;
                }

                String fileKey = item.getKey();

                if (this.activity.audioCacheService.isTracked(fileKey)) {
                    CacheItem cached = this.activity.audioCacheService.getItem(fileKey);

                    if (cached.isLoaded()) {
                        if (!keepCached || !AudioPlayerOne.isPinned(this.activity, fileKey)) {
                            this.activity.audioCacheService.setDownloaded(fileKey, false);
                            changed = true;
                        }
                    }
                }
            }
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;

        // A task cancelled after finishing its work still skips the redraw. A null adapter is
        // tolerated.
        if (!isCancelled() && changed.booleanValue()) {
            ListAdapter adapter = this.activity.getListAdapter();
            if (adapter != null) {
                ((BaseAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() {
    }
}
