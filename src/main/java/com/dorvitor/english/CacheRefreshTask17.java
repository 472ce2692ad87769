/*
 * Background task that reconciles the cache records held by the activity's cache service with the
 * cache settings and the player's state. If any record changed, it asks the list adapter to
 * redraw. doInBackground walks the activity's playlist and clears downloaded flags the settings no
 * longer allow. It also starts queued downloads when prefetch is on and sets the playing,
 * streaming, paused or stopped status. It returns whether it changed anything, and onPostExecute
 * reads that on the UI thread.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask17 extends AsyncTask {
  /**
   * Must be non-null before execute(), since both doInBackground and onPostExecute dereference it
   * with no null check.
   */
  Audio63454 activity;

  @Override
  protected final void onPostExecute(Object result) {
    // result is the Boolean from doInBackground; a cancelled task skips the redraw even if records
    // changed.
    Boolean changed = (Boolean) result;
    if (!isCancelled() && changed.booleanValue()) {
      BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final Object doInBackground(Object[] objects) {
    boolean update = false;

    // Without both the playlist and the cache service there is nothing to reconcile, and the task
    // reports false.
    if (activity.playlist != null && activity.audioCacheService != null) {
      boolean keepCached = CacheSettings.isCacheEnabled();
      boolean autoDownload = CacheSettings.isPrefetchEnabled();

      if (activity.audioService != null) {
        Playlist serviceList = activity.audioService.getPlaylist();
        boolean serviceListActive = activity.playlist.isSamePlaylist(serviceList);
        // When the view's list is not the service's list, the empty item is only compared against;
        // isActiveItem is always paired with serviceListActive below, so no row counts as active
        // then.
        AudioItem activeItem = serviceListActive ? activity.audioService
            .getCurrentItem() : AudioItem.empty();
        int playlistSize = activity.playlist.size();
        // Checking isCancelled() on each pass lets cancel() stop the walk between items.
        for (int i = 0; i < playlistSize && !isCancelled(); i++) {
          AudioItem listItem = activity.playlist.getItem(i);
          if (listItem != null) {
            String audioName = listItem.getUri();
            boolean isActiveItem = listItem.isSameAs(activeItem);

            if (activity.audioCacheService.isTracked(audioName)) {
              CacheItem info = activity.audioCacheService.getItem(audioName);

              if (info.isDownloaded()) {
                // A downloaded record stays marked only while caching is enabled and the activity
                // still reports the file as cached.
                boolean currentTrack = keepCached && activity.isCached(audioName);
                if (!currentTrack) {
                  activity.audioCacheService.setDownloaded(audioName, false);
                  update = true;
                }
              }

              CacheState oldStateObj = info.getState();

              // With prefetch on, a QUEUED record starts downloading unless the item is not
              // cacheable or is a live stream; starting a download does not set update, and QUEUED
              // records never reach the STOPPED reset.
              if (autoDownload && (oldStateObj == CacheState.QUEUED)) {
                if (listItem.isCacheable() && !listItem.getType().isLiveStream()) {
                  activity.audioCacheService.startDownload(listItem.getUri(), false, false);
                }

              }
              else {
                // A record left in PLAYING or STREAMING is stopped unless it is the service's
                // current item; e.g. once the service moves from track 2 to track 3, track 2
                // becomes STOPPED here and track 3 is set below.
                if ((oldStateObj == CacheState.PLAYING) || (oldStateObj == CacheState.STREAMING)) {
                  if (!serviceListActive || !isActiveItem) {
                    activity.audioCacheService.setStatus(audioName, CacheState.STOPPED);
                    update = true;
                  }
                }

              }

            }

            // Runs after the reset above, so the active item gets STREAMING or PLAYING while
            // playing, PAUSED when paused, and is left unchanged otherwise.
            if (serviceListActive && isActiveItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(audioName, CacheState.STREAMING);
                }
                else {
                  activity.audioCacheService.setStatus(audioName, CacheState.PLAYING);
                }
                update = true;
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(audioName, CacheState.PAUSED);
                update = true;
              }

            }
          }

        }

        return new Boolean(update);
      }
      else {
        // With no bound player service only the downloaded-flag cleanup runs; play states are left
        // as they are.
        int playlistSize = activity.playlist.size();
        for (int i = 0; i < playlistSize && !isCancelled(); i++) {
          AudioItem listItem = activity.playlist.getItem(i);
          if (listItem != null) {
            String audioName = listItem.getUri();

            if (activity.audioCacheService.isTracked(audioName)) {
              CacheItem info = activity.audioCacheService.getItem(audioName);

              if (info.isDownloaded()) {
                boolean currentTrack = keepCached && activity.isCached(audioName);
                if (!currentTrack) {
                  activity.audioCacheService.setDownloaded(audioName, false);
                  update = true;
                }
              }
            }
          }
        }
      }
    }

    return new Boolean(update);
  }
}
