/*
 * Brings the cache service's per-item records in line with the playlist shown by Audio63664, on a
 * background thread, and refreshes the list adapter afterwards if any record changed. With an
 * audio service present, each item is checked: downloaded flags are dropped when caching is off or
 * the file is gone, queued prefetches are started, stale playing or streaming states are reset,
 * and the current item gets its live state. Without a service, only the downloaded flags are
 * checked. The audio field must be set before execute, since both callbacks read it.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask10 extends AsyncTask {

    Audio63664 audio;

    protected final Object doInBackground(final Object[] arguments) {
        // Becomes true whenever a cache record is changed. It stays false when the playlist or
        // cache service is null, so the adapter is not refreshed.
        boolean dataSetUpdated = false;

        if (audio.playlist != null && audio.audioCacheService != null) {

            // Settings are read once per run, so every item is judged by the same values.
            final boolean cachingAllowed = CacheSettings.isCacheEnabled();
            final boolean prefetchAllowed = CacheSettings.isPrefetchEnabled();

            // Cleanup if necessary
            if (audio.audioService != null) {
                // The service's current item only matters when the screen shows the playlist the
                // service is playing. Otherwise AudioItem.empty() is compared in its place.
                final boolean syncingCurrentPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                final AudioItem currentItem;

                if (syncingCurrentPlaylist) {
                    currentItem = audio.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }

                final int count = audio.playlist.size();

                for (int i = 0; i < count; i++) {
                    // Cancellation is checked before each item, so a cancelled run stops part way,
                    // and onPostExecute then skips the refresh.
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();

                        final boolean updateCurrentItem = item.isSameAs(currentItem);

                        //
                        // Cache item
                        //
                        if (audio.audioCacheService.isTracked(key)) {
                            final CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if (cacheItem.isDownloaded()) {
                                // A downloaded file is dropped when caching is off or
                                // isCached finds no file for the key.
                                final boolean keepFile = cachingAllowed && Audio63664.isCached(audio, key);
                                if (!keepFile) {
                                    audio.audioCacheService.setDownloaded(key, false);
                                    dataSetUpdated = true;
                                }
                            }
                            final CacheState state = cacheItem.getState();
                            // Downloads start only for queued items that are cacheable and not
                            // live streams, and only when prefetch is enabled.
                            if (prefetchAllowed && state == CacheState.QUEUED) {
                                // Queued to download
                                if (item.isCacheable() && !item.getType().isLiveStream()) {
                                    audio.audioCacheService.startDownload(item.getUri(), false, false);
                                }
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // Still seems to think current item is playing
                                if (!syncingCurrentPlaylist || !updateCurrentItem) {
                                    audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                                    dataSetUpdated = true;
                                }
                            }
                        }

                        //
                        // Current item
                        //
                        if (syncingCurrentPlaylist && updateCurrentItem) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                                    dataSetUpdated = true;
                                }
                                else {
                                    audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                                    dataSetUpdated = true;
                                }
                            }
                            else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                                dataSetUpdated = true;
                            }
                        }
                    }
                }
            }

            //
            // No active playlist
            //
            else {
                // With no audio service, no item can be current, so only the downloaded-flag check
                // runs.
                final int count = audio.playlist.size();

                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    final AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        final String key = item.getUri();

                        //
                        // Cache item
                        //
                        if (audio.audioCacheService.isTracked(key)) {
                            final CacheItem cacheItem = audio.audioCacheService.getItem(key);
                            if (cacheItem.isDownloaded()) {
                                final boolean keepFile = cachingAllowed && Audio63664.isCached(audio, key);
                                if (!keepFile) {
                                    audio.audioCacheService.setDownloaded(key, false);
                                    dataSetUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return dataSetUpdated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
        final boolean dataSetUpdated = (Boolean) result;
        if (!isCancelled()) {
            if (dataSetUpdated) {
                // getListAdapter can return null before a list adapter is set; then no refresh
                // happens.
                final BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
