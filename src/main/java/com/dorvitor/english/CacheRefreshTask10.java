/*
 * Background pass that keeps the cache service's records for Audio63656's playlist in line with
 * what is cached and with what the audio service is playing. doInBackground walks the playlist
 * once and returns TRUE when it changed any downloaded flag or status. onPostExecute then has the
 * list adapter redraw. The activity field is read without a null check, so it must be set before
 * the task runs.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask10 extends AsyncTask {
   Audio63656 activity;
   
   @Override
   protected final void onCancelled() {}
   
   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      boolean result;
      Boolean boxedResult;
      // With no playlist or no cache service there is nothing to reconcile, so the result is FALSE
      // and the adapter is not touched.
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
         boolean cachingEnabled = CacheSettings.isCacheEnabled();
         boolean queueCheckEnabled = CacheSettings.isPrefetchEnabled();
         CacheState state;
         if (this.activity.audioService != null) {
            // If the service holds another playlist, currentItem is AudioItem.empty() and
            // isCurrentPlaylist is false. No item then gets a playing status, and every PLAYING or
            // STREAMING record is stopped.
            boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
            AudioItem currentItem;
            if (isCurrentPlaylist) {
               currentItem = this.activity.audioService.getCurrentItem();
            } else {
               currentItem = AudioItem.empty();
            }

            int count = this.activity.playlist.size();

            // count is read once before the loop. The loop ends early once the task is cancelled,
            // returning whatever changed so far.
            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.activity.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if (this.activity.audioCacheService.isTracked(key)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                     // The cached flag is dropped unless caching is enabled and isCached
                     // returns true for the key. With caching off, every cached entry is cleared.
                     if (cacheItem.isDownloaded() && !(cachingEnabled && this.activity.isCached(key))) {
                        this.activity.audioCacheService.setDownloaded(key, false);
                        changed = true;
                     }

                     // A prefetch download starts only for a QUEUED item that is cacheable and not
                     // a live stream. It does not set changed, so on its own it causes no redraw.
                     state = cacheItem.getState();
                     if (queueCheckEnabled && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                           this.activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        this.activity.audioCacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Example: the service is paused on the third item of this playlist. That record
                  // is set to PAUSED and changed becomes true even if it was PAUSED already, so
                  // every pass while playing or paused returns TRUE.
                  if (isCurrentPlaylist && isCurrentItem) {
                     if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                           this.activity.audioCacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.activity.audioCacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if (this.activity.audioService.isPaused()) {
                        this.activity.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no audio service bound, only the downloaded flags are checked and no status is
            // changed.
            int count = this.activity.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.activity.playlist.getItem(i);
               if (item != null) {
                  String key = item.getUri();
                  if (this.activity.audioCacheService.isTracked(key)) {
                     CacheItem cacheItem = this.activity.audioCacheService.getItem(key);
                     if (cacheItem.isDownloaded()) {
                        boolean keepCached = false;
                        if (cachingEnabled) {
                           boolean checkResult = this.activity.isCached(key);
                           keepCached = false;
                           if (checkResult) {
                              keepCached = true;
                           }
                        }

                        if (!keepCached) {
                           this.activity.audioCacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         result = changed;
      } else {
         if (this.activity.playlist != null) {
         }

         result = false;
      }

      boxedResult = new Boolean(result);
      return boxedResult;
   }

   @Override
   protected final void onPostExecute(Object value) {
      Boolean changed = (Boolean)value;
      // The result is unboxed; doInBackground returns a Boolean on each of its paths, so this is
      // not null after a normal run.
      if (!this.isCancelled() && changed) {
         BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
