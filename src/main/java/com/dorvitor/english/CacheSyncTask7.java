/*
 * Background pass that reconciles the cache service's per-item records for Audio63655's playlist.
 * It clears downloaded flags that the cache service no longer confirms, starts prefetch for queued
 * items, and aligns playing statuses with the audio service. The result is TRUE when any flag or
 * status was changed, and onPostExecute then redraws the list. The activity field is dereferenced
 * unchecked and must be assigned before the task runs.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask7 extends AsyncTask {
   Audio63655 activity;
   
   @Override
   protected final void onCancelled() {}
   
   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      // Both a playlist and a cache service are needed; otherwise the task returns FALSE at once.
      if (this.activity.playlist != null && this.activity.cacheService != null) {
         boolean cachingEnabled = CacheSettings.isCacheEnabled();
         boolean queueCheckEnabled = CacheSettings.isPrefetchEnabled();
         CacheState state;
         if (this.activity.service != null) {
            // When the activity's playlist is not the one in the service, currentItem is
            // AudioItem.empty(). With isCurrentPlaylist false, any PLAYING or STREAMING record in
            // this playlist is set to STOPPED.
            boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.service.getPlaylist());
            AudioItem currentItem;
            if (isCurrentPlaylist) {
               currentItem = this.activity.service.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int count = this.activity.playlist.size();

            // count is taken once before the loop. Cancelling stops the walk after the current
            // item.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.activity.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if (this.activity.cacheService.isTracked(key)) {
                     CacheItem cacheItem = this.activity.cacheService.getItem(key);
                     // The cached flag is cleared unless caching is enabled and the cache service
                     // returns true for the key. With caching off, every cached entry is cleared.
                     if (cacheItem.isDownloaded() && !(cachingEnabled && this.activity.cacheService.isCached(key))) {
                        this.activity.cacheService.setDownloaded(key, false);
                        changed = true;
                     }

                     state = cacheItem.getState();
                     // A QUEUED item is sent to startDownload only when prefetch is on and the
                     // item is cacheable and not a live stream. This does not count as a change.
                     if (queueCheckEnabled && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                           this.activity.cacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        this.activity.cacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Example: the service is streaming the current item of this playlist. That
                  // record becomes STREAMING and changed is set even when it already was, so each
                  // pass during playback triggers a redraw.
                  if (isCurrentPlaylist && isCurrentItem) {
                     if (this.activity.service.isPlaying()) {
                        if (this.activity.service.isStreaming()) {
                           this.activity.cacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.cacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if (this.activity.service.isPaused()) {
                        this.activity.cacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without an audio service, only the downloaded flags are reconciled; statuses stay as
            // they are.
            int count = this.activity.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.activity.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  if (this.activity.cacheService.isTracked(key)) {
                     CacheItem cacheItem = this.activity.cacheService.getItem(key);
                     if (cacheItem.isDownloaded()) {
                        boolean keepCached = false;
                        if (cachingEnabled) {
                           boolean checkResult = this.activity.cacheService.isCached(key);
                           keepCached = false;
                           if (checkResult) {
                              keepCached = true;
                           }
                        }

                        if (!keepCached) {
                           this.activity.cacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
      } else {
         if (this.activity.playlist != null) {
         }

         changed = false;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onPostExecute(Object value) {
      Boolean changed = (Boolean)value;
      // No redraw happens after cancellation, or when no record was changed.
      if (!this.isCancelled() && changed) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
