package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Reconciles each playlist item's cache state with the playback service off the UI thread. It
 * returns true if any cache entry was written, so the list redraws only when needed.
 */
final class SyncPlaybackStateTask extends AsyncTask<Void, Void, Boolean> {

    Audio63624 audio;

    protected Boolean doInBackground(Void... params) {
        // Nothing to synchronize without both a playlist and a cache service.
        if (audio.playlist == null || audio.cacheService == null) {
            boolean changed = false;
            return changed;
        }

        boolean changed = false;
        // Both settings are read once per run, so a change made mid-run takes effect on the next
        // run.
        boolean pinningEnabled = CacheSettings.isPinningEnabled();
        boolean prefetchEnabled = CacheSettings.isPrefetchEnabled();

        if (audio.audioService != null) {
            // The current item counts only when the service plays this same playlist. Otherwise an
            // empty item is used, which no entry is expected to match.
            boolean current = audio.playlist.isSame(audio.audioService.getPlaylist());
            AudioItem currentItem = current ? audio.audioService.getCurrentItem() : AudioItem.empty();

            int count = audio.playlist.getCount();
            // Cancellation is checked before each item, so a cancelled run stops early and still
            // returns what it changed so far.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = audio.playlist.getItem(i);
                if (item == null) continue;

                String id = item.getId();
                boolean isCurrentItem = item.isSame(currentItem);

                if (audio.cacheService.contains(id)) {
                    CacheItem ci = audio.cacheService.getItem(id);
                    // Every cached entry loses its cached flag unless pinning is enabled and the
                    // item is pinned.
                    if (ci.isCached() && !(pinningEnabled && Audio63624.isItemPinned(audio, id))) {
                        audio.cacheService.setCached(id, false);
                        changed = true;
                    }

                    CacheState state = ci.getState();
                    // A queued entry starts caching only when prefetch is on and the item is
                    // cacheable and not local.
                    if (prefetchEnabled && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getLocation().isLocal()) {
                            audio.cacheService.startCaching(item.getId(), false, false);
                        }
                    } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // A PLAYING or STREAMING mark left on anything but the service's current
                        // item is reset to STOPPED.
                        if (!current || !isCurrentItem) {
                            audio.cacheService.setState(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current item then takes the live service state. If the service is neither
                // playing nor paused, its state is left as is.
                if (current && isCurrentItem) {
                    if (audio.audioService.isPlaying()) {
                        if (audio.audioService.isStreaming()) {
                            audio.cacheService.setState(id, CacheState.STREAMING);
                            changed = true;
                        } else {
                            audio.cacheService.setState(id, CacheState.PLAYING);
                            changed = true;
                        }
                    } else if (audio.audioService.isPaused()) {
                        audio.cacheService.setState(id, CacheState.PAUSED);
                        changed = true;
                    }
                }
            }

        } else {
            // Cache-only pass, used when no audio service is bound.
            int count = audio.playlist.getCount();
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = audio.playlist.getItem(i);
                if (item == null) continue;

                String id = item.getId();
                if (audio.cacheService.contains(id)) {
                    CacheItem ci = audio.cacheService.getItem(id);
                    if (ci.isCached()) {
                        if (pinningEnabled && Audio63624.isItemPinned(audio, id)) continue;
                        audio.cacheService.setCached(id, false);
                        changed = true;
                    }
                }
            }
        }

        return changed;
    }

    /**
     * Runs on the UI thread. The adapter is notified only if the run was not cancelled and
     * reported a change.
     */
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
