package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Execute removal of files on a background thread
final class CacheRefreshTaskAlt extends AsyncTask {

    /**
     * Must be set before execute(); doInBackground reads it with no null check.
     */
    Audio63648 activity;

    /**
     * Runs off the main thread. Returns Boolean true when any cache item was removed or changed
     * state, which tells onPostExecute to redraw the list.
     */
    @Override
    protected Object doInBackground(Object... args) {

        // Track whether any status has been refreshed
        boolean refreshAdapter = false;

        // Check for necessary ingredients
        if (activity.playlist == null || activity.audioCacheService == null) {
            // Without a playlist or a cache service there is nothing to examine; false skips the
            // redraw.
            return new Boolean(refreshAdapter);
        }

        // Load cache flags
        boolean autoRemove = CacheSettings.isCacheEnabled();
        // Settings are read once, so a change during a run takes effect on the next run.
        boolean preloadTrack = CacheSettings.isPrefetchEnabled();

        if (activity.audioService != null) {

            // The service may be playing another playlist; then no item in ours counts as active.
            boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

            // Use the active item only if it's from our playlist
            AudioItem activeAudioItem;
            if (isOurPlaylist) {
                activeAudioItem = activity.audioService.getCurrentItem();
            } else {
                // A placeholder is passed to matches() below instead of null; the active-item
                // branches also require isOurPlaylist.
                activeAudioItem = AudioItem.empty();
            }

            // Examine every item in the list
            int listCount = activity.playlist.size();
            for (int i = 0; i < listCount; i++) {

                // Bail out if task has been cancelled
                if (isCancelled()) {
                    // The partial result is kept, but a cancelled task gets onCancelled, not
                    // onPostExecute, so no redraw follows.
                    break;
                }

                // Operate on current item if it's valid
                AudioItem audioItem = activity.playlist.getItem(i);
                if (audioItem != null) {

                    String lookupKey = audioItem.getUri();
                    boolean isActiveAudioItem = audioItem.isSameAs(activeAudioItem);

                    // Remove the file if it's in the cache and removable,
                    // unless it is protected while automatic removal is selected
                    if (activity.audioCacheService.isTracked(lookupKey)) {
                        CacheItem cItem = activity.audioCacheService.getItem(lookupKey);
                        // Protection only counts while auto-remove is on. Removable, auto-remove
                        // on and protected: the file is kept. Removable, auto-remove off: it is
                        // removed even if protected.
                        if (cItem.isDownloaded() && !(autoRemove && Audio63648.isCached(activity, lookupKey))) {
                            activity.audioCacheService.setDownloaded(lookupKey, false);
                            refreshAdapter = true;
                        }
                        // State comes from the item fetched before removal, so a just-removed item
                        // is still checked for preload and stop below.
                        CacheState cState = cItem.getState();
                        // Preload applies only to queued items. Every other state, and queued with
                        // preload off, falls to the else branch.
                        if (preloadTrack && (cState == CacheState.QUEUED)) {
                            // Skips items that cannot be cached or whose source is already cached.
                            if (audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                                // Preload audio item if not cached and if preload option is selected
                                activity.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            }
                        } else {
                            // If the track was playing or streaming but we're no longer playing it, stop cache output
                            if (cState == CacheState.PLAYING || cState == CacheState.STREAMING) {
                                // Stops output for any item that is not the current one in the
                                // service's own playlist.
                                if (!isOurPlaylist || !isActiveAudioItem) {
                                    activity.audioCacheService.setStatus(lookupKey, CacheState.STOPPED);
                                    refreshAdapter = true;
                                }
                            }
                        }
                    }

                    // Sets the state for the current item (overriding any state that may have been set)
                    if (isActiveAudioItem && isOurPlaylist) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(lookupKey, CacheState.STREAMING);
                                refreshAdapter = true;
                            } else {
                                activity.audioCacheService.setStatus(lookupKey, CacheState.PLAYING);
                                refreshAdapter = true;
                            }
                        } else {
                            // Neither playing nor paused: the stored state is left as it was.
                            if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(lookupKey, CacheState.PAUSED);
                                refreshAdapter = true;
                            }
                        }
                    }

                }

            }

        } else {

            // Service is not available, iterate items in list to remove files
            int listCount = activity.playlist.size();
            // Without the playback service no item can be active, so only the removal rule
            // applies.
            for (int i = 0; i < listCount; i++) {

                // Bail out if task has been cancelled
                if (isCancelled()) {
                    break;
                }

                AudioItem audioItem = activity.playlist.getItem(i);
                if (audioItem != null) {
                    String lookupKey = audioItem.getUri();
                    if (activity.audioCacheService.isTracked(lookupKey)) {
                        CacheItem cItem = activity.audioCacheService.getItem(lookupKey);
                        if (cItem.isDownloaded() && !(autoRemove && Audio63648.isCached(activity, lookupKey))) {
                            activity.audioCacheService.setDownloaded(lookupKey, false);
                            refreshAdapter = true;
                        }
                    }
                }

            }

        }

        return new Boolean(refreshAdapter);

    }

    /**
     * Nothing is rolled back on cancel; removals and state changes already made stay.
     */
    @Override
    protected void onCancelled()
    {
        return;
    }

    @Override
    protected void onPostExecute(Object result) {

        // Check if task was cancelled or if no cache files were removed
        boolean refreshAdapter = ((Boolean) result).booleanValue();
        // False means nothing changed, so the list is not redrawn.
        if (isCancelled() || !refreshAdapter) {
            return;
        }

        // Notify the playlist adapter to refresh the listview
        BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
        // The list may have no adapter yet; then there is nothing to notify.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

}
