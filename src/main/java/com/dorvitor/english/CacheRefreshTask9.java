package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Reconciles cache states of playlist items in the background; the result says whether the list
 * needs redrawing.
 */
final class CacheRefreshTask9 extends AsyncTask<Void, String, Boolean> {

  Audio63655 player;

  @Override
  protected void onCancelled() {
  }

  @Override
  protected Boolean doInBackground(Void... params) {
    // Set whenever any cache status or downloaded flag is written.
    boolean changed = false;

    // refresh playlist
    if (player.playlist != null && player.cacheService != null) {
      final boolean keepCache = CacheSettings.isCacheEnabled();
      final boolean preload = CacheSettings.isPrefetchEnabled();
      // Check status of currently playing node
      if (player.service != null) {
        // A different playlist in the service means no item here can be the current one.
        boolean currentService = player.playlist.isSamePlaylist(player.service.getPlaylist());
        // Placeholder so isSameAs has something to compare against when the playlists differ.
        AudioItem serviceItem = AudioItem.empty();
        if (currentService) {
          serviceItem = player.service.getCurrentItem();
        }
        final int size = player.playlist.size();
        for (int i = 0; i < size; i++) {
          // Checked per item so a cancel stops the scan early; writes already made stay in place.
          if (isCancelled()) {
            break;
          }
          AudioItem item = player.playlist.getItem(i);
          if (item != null) {
            String key = item.getUri();

            boolean isServiceItem = item.isSameAs(serviceItem);

            // Step 1: clear the downloaded flag unless the item is kept in the cache
            if (player.cacheService.isTracked(key)) {
              final CacheItem cache = player.cacheService.getItem(key);
              // isCached is consulted only when keepCache is on; the flag survives only if both
              // hold.
              if (cache.isDownloaded() && (!keepCache || !player.cacheService.isCached(key))) {
                player.cacheService.setDownloaded(key, false);
                changed = true;
              }

              final CacheState status = cache.getState();
              // Step 2: download queued tracks when preloading, stop playing or streaming tracks
              // that are not the current service item
              if (preload && status == CacheState.QUEUED) {
                // Local and non-streamable items are never downloaded, even when queued.
                if (item.isCacheable() && !item.getType().isLiveStream()) {
                  player.cacheService.startDownload(item.getUri(), false, false);
                }
              }
              else {
                if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                  // Leaves the current item alone so Step 3 can set its state.
                  if (!currentService || !isServiceItem) {
                    player.cacheService.setStatus(key, CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
            }

            // Step 3: Update Current ServiceItem status with currently buffering status
            if (currentService && isServiceItem) {
              // Neither playing nor paused leaves the status as Steps 1 and 2 left it.
              if (player.service.isPlaying()) {
                if (player.service.isStreaming()) {
                  player.cacheService.setStatus(key, CacheState.STREAMING);
                  changed = true;
                }
                else {
                  player.cacheService.setStatus(key, CacheState.PLAYING);
                  changed = true;
                }
              }
              else if (player.service.isPaused()) {
                player.cacheService.setStatus(key, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }

      }
      // No audio service, only refresh downloaded items
      else {
        // Same flag cleanup as Step 1, without touching any playback state.
        final int size = player.playlist.size();
        for (int i = 0; i < size; i++) {
          if (isCancelled()) {
            break;
          }
          AudioItem item = player.playlist.getItem(i);
          if (item != null) {
            String key = item.getUri();

            // Cleanse items which are not downloaded
            if (player.cacheService.isTracked(key)) {
              CacheItem cache = player.cacheService.getItem(key);
              if (cache.isDownloaded() && (!keepCache || !player.cacheService.isCached(key))) {
                player.cacheService.setDownloaded(key, false);
                changed = true;
              }
            }
          }

        }
      }
    }
    return new Boolean(changed);
  }

  @Override
  protected void onPostExecute(Boolean updated) {
    // No redraw after cancellation or when nothing changed.
    if (!isCancelled() && updated.booleanValue()) {
      // if there was changes make notification that the list needs to be updated
      ListAdapter adapter = player.getListAdapter();
      if (adapter != null) {
        ((BaseAdapter) adapter).notifyDataSetChanged();
      }
    }
  }
}
