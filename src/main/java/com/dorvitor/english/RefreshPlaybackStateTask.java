/*
 * Runs in the background over every item of an Audio63671 screen's playlist, bringing the cache
 * service's per-URI records in line with the cache settings and the playback service's state. With
 * a playback service it clears stale downloaded flags, starts prefetch downloads, stops records
 * for non-current items and sets the current item to streaming, playing or paused. Without one it
 * only clears downloaded flags. The Boolean result says whether anything changed, and
 * onPostExecute uses it to decide whether to refresh the list adapter.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshPlaybackStateTask extends AsyncTask {
   /**
    * The creator sets this before execute; doInBackground reads it with no null check.
    */
   Audio63671 audio;

   @Override
   protected final Object doInBackground(Object ... params) {
      boolean updated = false;
      // Without a playlist or a cache service the task returns false and touches nothing.
      if(this.audio.playlist != null && this.audio.audioCacheService != null) {
         boolean reuseCache = CacheSettings.isCacheEnabled();
         boolean filterNext = CacheSettings.isPrefetchEnabled();
         if(this.audio.audioService != null) {
            // When the service holds another playlist, currentItem is AudioItem.empty() and
            // isLoaded is false, so no status is set for a current item.
            boolean isLoaded = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
            AudioItem currentItem = isLoaded?this.audio.audioService.getCurrentItem():AudioItem.empty();
            int count = this.audio.playlist.size();
            int index = 0;

            // Checking isCancelled before each item stops the loop partway through. A cancelled
            // task runs onCancelled, not onPostExecute.
            while(index < count && !this.isCancelled()) {
               AudioItem item = this.audio.playlist.getItem(index);
               // Null entries are skipped.
               if(item != null) {
                  String key = item.getUri();
                  boolean itemIsCurrent = item.isSameAs(currentItem);
                  // Only tracked URIs have their cache record read and changed, though an
                  // untracked current item can still get a status below.
                  if(this.audio.audioCacheService.isTracked(key)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                     if(cacheItem.isDownloaded()) {
                        // A cached entry keeps its cached flag only when reuse is enabled and
                        // isTrackCached accepts the key.
                        boolean itemNeeded = reuseCache && this.audio.isTrackCached(key);
                        if(!itemNeeded) {
                           this.audio.audioCacheService.setDownloaded(key, false);
                           updated = true;
                        }
                     }

                     CacheState state = cacheItem.getState();
                     // A queued item is downloaded only if it is cacheable and not a live stream,
                     // and this branch leaves updated unchanged.
                     if(filterNext && state == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getType().isLiveStream()) {
                           this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        if(!isLoaded || !itemIsCurrent) {
                           this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                           updated = true;
                        }
                     }
                  }

                  // If the service is neither playing nor paused, the current item's status is
                  // left as it is.
                  if(isLoaded && itemIsCurrent) {
                     if(this.audio.audioService.isPlaying()) {
                        if(this.audio.audioService.isStreaming()) {
                           this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                           updated = true;
                        } else {
                           this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                           updated = true;
                        }
                     } else if(this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                        updated = true;
                     }
                  }
               }

               ++index;
            }
         } else {
            // Without a playback service no item is current, so only the downloaded flags are
            // checked.
            int count = this.audio.playlist.size();
            int index = 0;

            while(index < count && !this.isCancelled()) {
               AudioItem item = this.audio.playlist.getItem(index);
               if(item != null) {
                  String key = item.getUri();
                  if(this.audio.audioCacheService.isTracked(key) && this.audio.audioCacheService.getItem(key).isDownloaded()) {
                     boolean itemNeeded = reuseCache && this.audio.isTrackCached(key);
                     if(!itemNeeded) {
                        this.audio.audioCacheService.setDownloaded(key, false);
                        updated = true;
                     }
                  }
               }

               ++index;
            }
         }
      } else if(this.audio.playlist != null) {
      }

      return new Boolean(updated);
   }

   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // The list is refreshed only when at least one record changed.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
