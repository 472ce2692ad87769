/*
 * Runs off the main thread to reconcile Audio63624's playlist with its cache service. With a bound
 * playback service, each tracked item has its downloaded flag checked, queued items may be
 * prefetched, and play states are corrected against the service's current item. Without one, only
 * downloaded flags are checked. A true result makes onPostExecute notify the list adapter unless
 * the task was cancelled. audio must be assigned before execute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class SyncPlaybackStateTask extends AsyncTask<Void, Void, Boolean> {

    Audio63624 audio;

    protected Boolean doInBackground(Void... params) {
        // Nothing to synchronize without both a playlist and a cache service.
        if (audio.playlist == null || audio.cacheService == null) {
            boolean changed = false;
            return changed;
        }

        boolean changed = false;
        boolean pinningEnabled = CacheSettings.isCacheEnabled();
        boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();

        if (audio.audioService != null) {
            // current is false when the service holds a different playlist; the current item then
            // comes from AudioItem.empty(), and every use of the match is also gated on current.
            boolean current = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
            AudioItem currentItem = current ? audio.audioService.getCurrentItem() : AudioItem.empty();

            int count = audio.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = audio.playlist.getItem(i);
                if (item == null) continue;

                String id = item.getUri();
                boolean isCurrentItem = item.isSameAs(currentItem);

                if (audio.cacheService.isTracked(id)) {
                    CacheItem ci = audio.cacheService.getItem(id);
                    // The flag is cleared unless pinning is enabled and isCachedFileAvailable
                    // still finds the file.
                    if (ci.isDownloaded() && !(pinningEnabled && audio.isCachedFileAvailable(id))) {
                        audio.cacheService.setDownloaded(id, false);
                        changed = true;
                    }

                    CacheState state = ci.getState();
                    // Only QUEUED items that are cacheable and not live streams start downloading,
                    // and only with prefetch on; this branch leaves changed untouched.
                    if (prefetchEnabled && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                            audio.cacheService.startDownload(item.getUri(), false, false);
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // E.g. item 3 marked PLAYING while the service now plays item 5 of the
                        // same list is set to STOPPED.
                        if (!current || !isCurrentItem) {
                            audio.cacheService.setStatus(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // A playing current item becomes STREAMING or PLAYING according to isStreaming,
                // and a paused one becomes PAUSED, each time marking changed; any other state is
                // left as stored.
                if (current && isCurrentItem) {
                    if (audio.audioService.isPlaying()) {
                        if (audio.audioService.isStreaming()) {
                            audio.cacheService.setStatus(id, CacheState.STREAMING);
                            changed = true;
                        } else {
                            audio.cacheService.setStatus(id, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (audio.audioService.isPaused()) {
                        audio.cacheService.setStatus(id, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }

        } else {
            // Cache-only pass, used when no audio service is bound.
            int count = audio.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = audio.playlist.getItem(i);
                if (item == null) continue;

                String id = item.getUri();
                // Same downloaded-flag rule as above, without the play-state work.
                if (audio.cacheService.isTracked(id)) {
                    CacheItem ci = audio.cacheService.getItem(id);
                    if (ci.isDownloaded()) {
                        if (pinningEnabled && audio.isCachedFileAvailable(id)) continue;
                        audio.cacheService.setDownloaded(id, false);
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    protected void onPostExecute(Boolean changed) {
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    protected void onCancelled() {
    }
}
