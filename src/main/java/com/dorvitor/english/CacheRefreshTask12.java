package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings the cache service's per-item records in line with the playlist, the
 * playback service and the cache settings. The returned flag tells the UI thread whether the list
 * needs redrawing.
 */
final class CacheRefreshTask12 extends AsyncTask {

    Audio63661 audio;

    /**
     * Background task method.
     *
     * @return cache data modified.
     */
    @Override
    protected Object doInBackground(final Object[] params) {
        boolean modified = false;

        // Nothing to reconcile without both a playlist and a cache service. The early false is
        // autoboxed to a Boolean, so the cast in onPostExecute still holds.
        if ((audio.playlist == null) || (audio.cacheService == null)) {
            return modified;
        }

        // Cache settings:
        boolean cachingEnabled = CacheSettings.isCacheEnabled();
        // Both settings are read once, so the whole pass works from one snapshot even if they
        // change mid-run.
        boolean queueingEnabled = CacheSettings.isPrefetchEnabled();

        if (audio.service != null) {
            // An item can only be the service's current item when the service holds this same
            // playlist. Otherwise items are compared with AudioItem.empty().
            boolean isActive = audio.playlist.isSamePlaylist(audio.service.getPlaylist());
            AudioItem currentItem = (isActive ? audio.service.getCurrentItem() : AudioItem.empty());

            int itemCount = audio.playlist.size();

            // Cancellation is checked on every item. After a cancel, AsyncTask calls onCancelled
            // instead of onPostExecute, so any changes already made get no list refresh.
            for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                AudioItem item = audio.playlist.getItem(i);

                if (item != null) {
                    String key = item.getUri();
                    boolean sameItem = item.isSameAs(currentItem);

                    // If we have a cache record, check to see if it's correct:
                    if (audio.cacheService.isTracked(key)) {
                        CacheItem cacheItem = audio.cacheService.getItem(key);

                        // Check if caching is enabled and we still have access to the file:
                        boolean invalidPath = cacheItem.isDownloaded() && ((cachingEnabled == false) || (audio.isTrackCached(key) == false));

                        if (invalidPath) {
                            audio.cacheService.setDownloaded(key, false);
                            modified = true;
                        }

                        CacheState state = cacheItem.getState();

                        // A queued item that is cacheable but whose source is unavailable is
                        // dequeued. This change alone leaves the modified flag as it was.
                        if (queueingEnabled && (state == CacheState.QUEUED)) {
                            if (item.isCacheable() && !item.getType().isLiveStream()) {
                                audio.cacheService.startDownload(item.getUri(), false, false);
                            }

                        } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
                            // If inactive item is shown as playing, stop it:
                            if ((isActive == false) || (sameItem == false)) {
                                // PLAYING or STREAMING records that are not the service's current
                                // item are reset to STOPPED.
                                audio.cacheService.setStatus(key, CacheState.STOPPED);
                                modified = true;
                            }
                        }
                    }

                    // Check if current item is processing:
                    if (isActive && sameItem) {
                        // The current item's state is rewritten from the live service on every
                        // pass, even when no record existed. While it plays or is paused, modified
                        // is therefore always true.
                        if (audio.service.isPlaying()) {
                            if (audio.service.isStreaming()) {
                                // Item is streaming:
                                audio.cacheService.setStatus(key, CacheState.STREAMING);
                                modified = true;
                            } else {
                                // Item is playing:
                                audio.cacheService.setStatus(key, CacheState.PLAYING);
                            }
                            modified = true;

                        } else if (audio.service.isPaused()) {
                            // Item is paused:
                            audio.cacheService.setStatus(key, CacheState.PAUSED);
                            modified = true;
                        }
                    }
                }
            }

        } else {
            // No audio service; only check the cached files of the playlist:
            int itemCount = audio.playlist.size();

            for (int i = 0; i < itemCount && isCancelled() == false; i++) {
                AudioItem item = audio.playlist.getItem(i);

                if (item != null) {
                    String key = item.getUri();

                    if (audio.cacheService.isTracked(key)) {
                        CacheItem cacheItem = audio.cacheService.getItem(key);

                        if (cacheItem.isDownloaded()) {
                            // Check if caching is enabled and we still have access to the file:
                            boolean invalidPath = ((cachingEnabled == false) || (audio.isTrackCached(key) == false));

                            if (invalidPath) {
                                audio.cacheService.setDownloaded(key, false);
                                modified = true;
                            }
                        }
                    }
                }
            }
        }

        // Boxed because doInBackground returns Object.
        return new Boolean(modified);
    }

    /**
     * Run from UI thread after background task completes.
     */
    @Override
    protected void onPostExecute(final Object result) {
        // doInBackground only returns Boolean values, so this cast holds.
        Boolean modified = (Boolean) result;

        // No refresh if the task was cancelled after its work finished.
        if (isCancelled() == false) {
            if (modified.booleanValue()) {
                // Update UI:
                BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Run from UI thread to indicate cancellation done.
     */
    @Override
    protected void onCancelled() {
    }
}
