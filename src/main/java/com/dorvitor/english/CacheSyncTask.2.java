/*
 * Reconciles the cache record of each playlist entry with the cache settings, and with playback
 * state when an audio service is attached, on a background thread. doInBackground returns whether
 * any record changed. onPostExecute refreshes the list adapter only for a true result on a run
 * that was not cancelled. Every step reads the activity's playlist, cacheService and audioService
 * fields. With a service, the pass also clears stale playing or streaming states and marks the
 * active item; without one, it only checks the saved flags.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * Used by both doInBackground and onPostExecute with no null check, so it must be set before
     * the task executes.
     */
    Audio63474 activity;

    protected final Object doInBackground(Object[] objects) {
        boolean caughtup = false;

        // Returns false here, so onPostExecute skips the adapter refresh.
        if (this.activity.playlist == null || this.activity.cacheService == null) {
            return new Boolean(caughtup);
        }

        // Both settings are read once, so every item in one pass is judged by the same values.
        boolean removeOverLimit = CacheSettings.shouldRemoveOverLimit();
        boolean cancelNetworkSaving = CacheSettings.shouldCancelNetworkSaving();

        if (this.activity.audioService != null) {
            boolean matchingPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
            // When the service holds a different playlist, activeItem is AudioItem.empty(), and
            // the check at the end of the loop also needs matchingPlaylist, so no entry is marked
            // as active.
            AudioItem activeItem = matchingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
            int playlistCount = this.activity.playlist.size();
            boolean caughtup1 = false;

            // A cancel ends the loop early, but changes already written to cacheService stay.
            for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                AudioItem aItem = this.activity.playlist.getItem(i);
                if (aItem != null) {
                    String urlString = aItem.getUrl();
                    boolean isActiveItem = aItem.isSameItem(activeItem);

                    if (this.activity.cacheService.contains(urlString)) {
                        CacheItem cacheItem = this.activity.cacheService.getItem(urlString);

                        // A saved flag survives only when removeOverLimit is on and isCacheAllowed
                        // accepts the url. For example, with removeOverLimit on and isCacheAllowed
                        // false, setSaved(url, false) runs and the result becomes true. With
                        // removeOverLimit off, every saved item is unsaved.
                        if (cacheItem.isSaved()) {
                            boolean shouldKeep = false;
                            if (removeOverLimit) {
                                if (this.activity.isCacheAllowed(urlString)) {
                                    shouldKeep = true;
                                }
                            }
                            if (!shouldKeep) {
                                this.activity.cacheService.setSaved(urlString, false);
                                caughtup1 = true;
                            }
                        }

                        CacheState cState = cacheItem.getState();

                        // A queued remote item is dequeued only when network saving is cancelled
                        // and its source reports it is not available.
                        if (cancelNetworkSaving && cState == CacheState.QUEUED) {
                            if (aItem.isRemote()) {
                                if (!aItem.getSource().isAvailable()) {
                                    this.activity.cacheService.setQueued(aItem.getUrl(), false, false);
                                }
                            }
                        } else if (cState == CacheState.PLAYING || cState == CacheState.STREAMING) {
                            // Items that are no longer the active track are marked stopped
                            if (!matchingPlaylist || !isActiveItem) {
                                this.activity.cacheService.setState(urlString, CacheState.STOPPED);
                                caughtup1 = true;
                            }
                        }
                    }

                    // Runs whether or not the url was found in cacheService. For example, if the
                    // service is playing and streaming, the item becomes STREAMING. If it is
                    // neither playing nor paused, nothing is written.
                    if (matchingPlaylist && isActiveItem) {
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                this.activity.cacheService.setState(urlString, CacheState.STREAMING);
                                caughtup1 = true;
                            } else {
                                this.activity.cacheService.setState(urlString, CacheState.PLAYING);
                                caughtup1 = true;
                            }
                        } else if (this.activity.audioService.isPaused()) {
                            this.activity.cacheService.setState(urlString, CacheState.PAUSED);
                            caughtup1 = true;
                        }
                    }
                }
            }
            return new Boolean(caughtup1);
        }

        // With no audio service, only the saved-flag check runs.
        boolean caughtup2 = false;
        int playlistCount = this.activity.playlist.size();
        int i = 0;

        while (i < playlistCount && !isCancelled()) {
            AudioItem aItem = this.activity.playlist.getItem(i);
            if (aItem != null) {
                String urlString = aItem.getUrl();

                if (this.activity.cacheService.contains(urlString)) {
                    CacheItem cacheItem = this.activity.cacheService.getItem(urlString);

                    if (cacheItem.isSaved()) {
                        boolean shouldKeep = false;
                        if (removeOverLimit) {
                            if (this.activity.isCacheAllowed(urlString)) {
                                shouldKeep = true;
                            }
                        }
                        if (!shouldKeep) {
                            this.activity.cacheService.setSaved(urlString, false);
                            caughtup2 = true;
                        }
                    }
                }
            }
            i++;
        }

        return new Boolean(caughtup2);
    }

    final protected void onCancelled() {

    }

    /**
     * Runs on the UI thread. Every return path of doInBackground yields a Boolean, so the cast
     * holds.
     */
    final protected void onPostExecute(Object result) {
        if (!isCancelled()) {
            if (((Boolean) result).booleanValue()) {
                // Assumes the list adapter is a BaseAdapter. notifyDataSetChanged redraws the rows
                // from the updated cache records.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
