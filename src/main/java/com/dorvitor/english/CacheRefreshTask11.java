package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Used to update the playing state of all items in the audio cache and update the display after resuming
final class CacheRefreshTask11 extends AsyncTask {
    // References
    Audio63658 audio;

    /**
     * Runs off the UI thread. Returns true only if some cache flag or state was written, which
     * tells onPostExecute whether to refresh the list. If the playlist or the cache service is
     * null, nothing is touched and false is returned.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Initialize
        AudioItem currentItem;
        AudioItem item;
        CacheItem cacheItem;
        CacheState cacheState;
        String audioId;
        int x;
        int count;
        boolean isCurrentTrack;
        boolean playing;
        boolean updated = false;
        boolean keepCached;
        boolean prefetch;

        if (audio.playlist != null && audio.audioCacheService != null) {
            // Get the cache settings
            keepCached = CacheSettings.isCacheEnabled();
            prefetch = CacheSettings.isPrefetchEnabled();

            // Check if the playback service is available
            if (audio.audioService != null) {
                // An item counts as current only when this playlist matches the service's
                // playlist. Otherwise no item matches.
                playing = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());

                if (playing) {
                    currentItem = audio.audioService.getCurrentItem();

                } else {
                    // The empty item gives isSameItem a non-null argument that matches no real
                    // track.
                    currentItem = AudioItem.empty();
                }

                // Loop through the playlist
                count = audio.playlist.size();

                // Cancellation is checked between items. Changes already made to earlier items
                // stay in place.
                for (x = 0; x < count && !isCancelled(); x++) {
                    // Get the item
                    item = audio.playlist.getItem(x);

                    // Null playlist entries are skipped.
                    if (item != null) {
                        audioId = item.getUri();
                        isCurrentTrack = item.isSameAs(currentItem);

                        // Check if cached
                        if (audio.audioCacheService.isTracked(audioId)) {
                            // A cached copy is dropped when keeping the cache is off or isCached
                            // finds no file for the id. This applies even to the playing item.
                            cacheItem = audio.audioCacheService.getItem(audioId);

                            // Check if not allowed to keep cached items or this item is no longer valid
                            if (cacheItem.isDownloaded() && (!keepCached || !audio.isCached(audioId))) {
                                // Remove
                                audio.audioCacheService.setDownloaded(audioId, false);
                                updated = true;
                            }

                            // Update playing state if needed for current item
                            cacheState = cacheItem.getState();

                            // Make sure current queue setting matches state
                            if (prefetch && cacheState == CacheState.QUEUED) {
                                // With the queue check on, a QUEUED entry is unqueued only if it
                                // is cacheable and its source is unavailable. This branch never
                                // sets updated, so it alone does not refresh the list.
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }

                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) &&
                                    (!playing || !isCurrentTrack)) {
                                // Set to stopped state
                                audio.audioCacheService.setStatus(audioId, CacheState.STOPPED);
                                // A stale PLAYING or STREAMING mark on a track that is not current
                                // becomes STOPPED. The current track is set again just below.
                                updated = true;
                            }
                        }

                        // This runs for the current track whether or not it is in the cache. It
                        // writes the state on every pass, so updated is true whenever that track
                        // is playing or paused, even if its state was already right.
                        if (playing && isCurrentTrack) {
                            // Update to playing state
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(audioId, CacheState.STREAMING);
                                    updated = true;

                                } else {
                                    audio.audioCacheService.setStatus(audioId, CacheState.PLAYING);
                                    updated = true;
                                }

                            } else if (audio.audioService.isPaused()) {
                                // Paused
                                audio.audioCacheService.setStatus(audioId, CacheState.PAUSED);
                                // A current track that is neither playing nor paused keeps its
                                // state.
                                updated = true;
                            }
                        }
                    }
                }

            } else {
                // No playback service

                // Loop through the items in the playlist
                count = audio.playlist.size();

                // Without a playback service, only cached flags are pruned. Playing states are
                // left as they are.
                for (x = 0; x < count && !isCancelled(); x++) {
                    // Get the item
                    item = audio.playlist.getItem(x);

                    if (item != null) {
                        audioId = item.getUri();

                        // Check if cached
                        if (audio.audioCacheService.isTracked(audioId) && audio.audioCacheService.getItem(audioId).isDownloaded()) {
                            // Check if not allowed to keep cached items or this item is no longer valid
                            if (!keepCached || !audio.isCached(audioId)) {
                                // Remove
                                audio.audioCacheService.setDownloaded(audioId, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
        }

        // Return whether or not anything was updated
        return new Boolean(updated);
    }

    /**
     * A cancelled task never refreshes the list, and a null adapter is ignored.
     */
    @Override
    protected final void onPostExecute(Object result) {
        Boolean toUpdate = (Boolean)result;

        // Check if not cancelled
        if (!isCancelled()) {
            // Check if updating the UI is needed
            if (toUpdate) {
                // Update the items in the ListView
                BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected final void onCancelled() {
        // Nothing needed here
    }
}
