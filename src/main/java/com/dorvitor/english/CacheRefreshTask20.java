/*
 * Brings the cache service's records for each playlist item into line with the files on disk and
 * the audio service's playback state. doInBackground scans the playlist on a worker thread and
 * reports whether any record changed; if so, onPostExecute redraws the list adapter. With an audio
 * service present, a pass can clear downloaded flags, restart queued downloads, stop records
 * wrongly shown as playing and set the current track's live state. Without it, only the downloaded
 * flags are checked.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/** Updates states of cached audio items. */
final class CacheRefreshTask20 extends AsyncTask<Void, Void, Boolean> {

    /**
     * Has to be set before execution, because doInBackground reads it with no null check; it
     * supplies the playlist, both services and the isTrackCached check.
     */
    Audio63462 activity;

    @Override
    protected void onCancelled() {
    }

    /**
     * Worker-thread pass; the result is true once any setDownloaded or setStatus call has been
     * made, and false if the playlist or cache service is unset.
     */
    @Override
    protected Boolean doInBackground(Void... params) {

        // Mark that states have been updated
        boolean dirty = false;

        // Do if cache service is set
        if ((activity.playlist != null) && (activity.cacheService != null)) {

            // Get cache settings
            final boolean keepCached = CacheSettings.isCacheEnabled();
            // Both settings are read once at the start, so a change during the pass applies on the
            // next one.
            final boolean autoDownload = CacheSettings.isPrefetchEnabled();

            if (activity.audioService != null) {

                // Get info on currently playing item
                final boolean currentList = activity.playlist
                    .isSamePlaylist(activity.audioService.getPlaylist());
                // If the service's playlist differs, the current item is AudioItem.empty(), which
                // matches no track here, so all PLAYING and STREAMING records on this list get
                // stopped.
                final AudioItem currentItem = (currentList) ? activity.audioService
                    .getCurrentItem() : AudioItem.empty();

                // Loop through all tracks on list
                final int sz = activity.playlist.size();
                // The cancel check before each item lets a cancelled task stop midway, keeping the
                // changes made so far.
                for (int i = 0; (i < sz) && !isCancelled(); i++) {

                    // Get item
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {

                        // Get key and info
                        final String key = item.getUri();
                        final boolean currentTrack = item.isSameAs(currentItem);

                        // Update item state
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService
                                .getItem(key);

                            // Check for deletion of downloaded files
                            if (cacheItem.isDownloaded()) {
                                // Same as !keepCached || !isTrackCached(key): with keepCached
                                // off every downloaded item is marked not downloaded; with it on,
                                // only those for which isTrackCached returns false.
                                if (!keepCached
                                    || (keepCached && !activity.isTrackCached(key))) {
                                    activity.cacheService.setDownloaded(
                                        key,
                                        false
                                    );
                                    dirty = true;
                                }
                            }

                            // Restart download if cache info is out of sync
                            CacheState state = cacheItem.getState();
                            // With prefetch on, a QUEUED record lands here and never also reaches
                            // the stop branch; live streams and non-cacheable items are left
                            // queued.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    activity.cacheService.startDownload(
                                        item.getUri(),
                                        false,
                                        false
                                    );
                                }
                            }
                            // Stop playing/buffering if the list is out of sync
                            else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                && (!currentList || !currentTrack)) {
                                // Example: track 0 still reads STREAMING but the service now plays
                                // track 3 of this list, so currentTrack is false for track 0 and
                                // it is set to STOPPED; track 3 itself is handled below.
                                activity.cacheService.setStatus(
                                    key,
                                    CacheState.STOPPED
                                );
                                dirty = true;
                            }
                        }

                        // Check for playback state of current track
                        if (currentList && currentTrack) {

                            // Check for buffering/play state on current track
                            if (activity.audioService.isPlaying()) {
                                // This block runs for the current track whether or not its key is
                                // tracked. Streaming takes priority over playing, and a service
                                // that is neither playing nor paused leaves the status alone.
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                        key,
                                        CacheState.STREAMING
                                    );
                                    dirty = true;
                                }
                                else {
                                    activity.cacheService.setStatus(
                                        key,
                                        CacheState.PLAYING
                                    );
                                    dirty = true;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                    key,
                                    CacheState.PAUSED
                                );
                                dirty = true;
                            }
                        }
                    }
                }
            }
            else {

                // Loop through all tracks on list
                final int sz = activity.playlist.size();
                // Lacking an audio service, this loop only clears downloaded flags; it never
                // starts a download or sets a status.
                for (int i = 0; (i < sz) && !isCancelled(); i++) {

                    // Get item
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {

                        // Get key
                        final String key = item.getUri();

                        // Update item state
                        if (activity.cacheService.isTracked(key)) {
                            CacheItem cacheItem = activity.cacheService
                                .getItem(key);

                            // Check for deletion of downloaded files
                            if (cacheItem.isDownloaded()) {
                                if (!keepCached
                                    || (keepCached && !activity.isTrackCached(key))) {
                                    activity.cacheService.setDownloaded(
                                        key,
                                        false
                                    );
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(dirty);
    }

    /**
     * Called on the UI thread after doInBackground; the adapter is notified only if the pass
     * changed something and was not cancelled.
     */
    @Override
    protected void onPostExecute(Boolean dirty) {

        // Update cache info
        if (!isCancelled() && dirty) {
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            // No adapter means no redraw.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
