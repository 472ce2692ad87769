/*
 * Walks the activity's playlist on a worker thread and reconciles each tracked cache entry with
 * the cache files and the player state. Cached status is asked of the activity's cache service
 * itself. Downloaded marks that no longer hold are cleared, queued entries are started when
 * prefetch is on, and playing or streaming marks follow the item the bound audio service has
 * loaded. A TRUE result from doInBackground makes onPostExecute refresh the list adapter on the UI
 * thread, and cancellation ends the loop between items.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Updates the cache states of the playlist items off the UI thread.
final class CacheRefreshTaskB extends AsyncTask<Object, Void, Object> {

    /**
     * Has to be set before the task runs; both doInBackground and onPostExecute dereference it at
     * once.
     */
    Audio63499 activity;

    @Override
    protected final Object doInBackground(final Object... params) {

        // Tells whether any cache entry was changed.
        Boolean updateNeeded = Boolean.FALSE;

        // If the playlist or the cache service is missing, the method does no work and returns
        // FALSE, so no redraw follows.
        if (activity.playlist != null && activity.audioCacheService != null) {

            // Both flags are sampled once per run; a change made during the loop is seen only on
            // the next run.
            final boolean displayedCacheStatus = CacheSettings.isCacheEnabled();
            final boolean queueCache = CacheSettings.isPrefetchEnabled();

            if (activity.audioService != null) {

                // For a foreign playlist loadedItem becomes AudioItem.empty(). No item of ours
                // matches it, so all playing or streaming marks in our list become STOPPED.
                final boolean isOurPlaylistLoaded =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                final AudioItem loadedItem =
                        isOurPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                final int size = activity.playlist.size();

                AudioItem loopItem;

                // Cancellation is tested before each item; items not yet reached keep their old
                // state.
                for (int i = 0; i < size && !isCancelled(); i++) {

                    loopItem = activity.playlist.getItem(i);

                    if (loopItem != null) {

                        final String cacheKey = loopItem.getUri();

                        final boolean isLoadedItem = loopItem.isSameAs(loadedItem);

                        // Only proceed if the entry exists in the dataset.
                        if (activity.audioCacheService.isTracked(cacheKey)) {

                            final CacheItem cachedItem =
                                    activity.audioCacheService.getItem(cacheKey);

                            // The downloaded mark survives only if cache display is on and
                            // audioCacheService.isCached confirms the key. Example: cache display
                            // on but the file not cached gives setDownloaded(false) and
                            // updateNeeded TRUE.
                            if (cachedItem.isDownloaded()
                                    && !(displayedCacheStatus && activity.audioCacheService.isCached(cacheKey))) {
                                activity.audioCacheService.setDownloaded(cacheKey, false);
                                updateNeeded = Boolean.TRUE;
                            }

                            final CacheState currCacheState = cachedItem.getState();

                            // Because this is an if/else pair, a QUEUED entry is never reset to
                            // STOPPED.
                            if (queueCache && currCacheState == CacheState.QUEUED) {

                                // Live streams and items that are not cacheable are skipped. A
                                // started download leaves updateNeeded unchanged, so it causes no
                                // redraw of its own.
                                if (loopItem.isCacheable() && !loopItem.getType().isLiveStream()) {

                                    activity.audioCacheService.startDownload(loopItem.getUri(), false, false);

                                }

                            }

                            // A playing or streaming entry that is not the
                            // loaded item is marked as stopped.
                            else if ((currCacheState == CacheState.PLAYING || currCacheState == CacheState.STREAMING)
                                    && (!isOurPlaylistLoaded || !isLoadedItem)) {
                                activity.audioCacheService.setStatus(cacheKey,
                                        CacheState.STOPPED);
                                updateNeeded = Boolean.TRUE;
                            }
                        }

                        // Make sure the state of the loaded item corresponds
                        // to the actual player state.
                        if (isOurPlaylistLoaded && isLoadedItem) {

                            // This block is outside the isTracked check, so it sets the loaded
                            // item's state even for a key the cache does not track. A playing or
                            // paused player always sets updateNeeded to TRUE, even if the state
                            // was already right. Any other player state leaves the mark unchanged.
                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(cacheKey,
                                            CacheState.STREAMING);
                                    updateNeeded = Boolean.TRUE;
                                } else {
                                    activity.audioCacheService
                                            .setStatus(cacheKey, CacheState.PLAYING);
                                    updateNeeded = Boolean.TRUE;
                                }

                            }

                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService
                                        .setStatus(cacheKey, CacheState.PAUSED);
                                updateNeeded = Boolean.TRUE;
                            }
                        }
                    }
                }

            } else {
                // With no audio service bound, only downloaded marks are reconciled; playing,
                // streaming and queued states stay untouched.
                final int size = activity.playlist.size();

                AudioItem loopItem;

                for (int i = 0; i < size && !isCancelled(); i++) {

                    loopItem = activity.playlist.getItem(i);

                    if (loopItem != null) {

                        final String cacheKey = loopItem.getUri();

                        // Only proceed if the entry exists in the dataset.
                        if (activity.audioCacheService.isTracked(cacheKey)
                                && activity.audioCacheService.getItem(cacheKey).isDownloaded()
                                && !(displayedCacheStatus && activity
                                .audioCacheService.isCached(cacheKey))) {
                            activity.audioCacheService.setDownloaded(cacheKey, false);
                            updateNeeded = Boolean.TRUE;
                        }
                    }
                }

            }

        } else {
            // No playlist, or cache service. Indicate update was not needed.
            updateNeeded = Boolean.FALSE;
        }

        // Boxed as an Object for the AsyncTask result type and cast back in onPostExecute.
        return updateNeeded;

    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread. The isCancelled test prevents a cancelled run from refreshing the
     * list.
     */
    @Override
    protected final void onPostExecute(final Object updateNeeded) {

        // Refresh the list if anything changed.
        if (!isCancelled() && (Boolean) updateNeeded) {
            // Assumes the list adapter is a BaseAdapter; notifyDataSetChanged redraws the rows
            // with the updated states.
            final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

}
