/*
 * Runs in the background over every item of an Audio63672 screen's playlist, bringing the cache
 * service's per-URI records in line with the cache settings and with what the playback service is
 * doing. With a playback service it clears stale downloaded flags, starts prefetch downloads,
 * stops records for non-current items and sets the current item to streaming, playing or paused.
 * Without a playback service it only clears downloaded flags. doInBackground returns whether any
 * record changed, and onPostExecute uses that to decide whether to refresh the list adapter on the
 * UI thread.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class PlaybackStateRefreshTaskSecondary extends AsyncTask {
   /**
    * The creator sets this before execute; doInBackground reads it with no null check.
    */
   Audio63672 audio;

   @Override
   protected final Object doInBackground(Object ... params) {
      boolean updated = false;
      // Without a playlist or a cache service there is nothing to reconcile, and the task returns
      // false.
      if(this.audio.playlist != null && this.audio.audioCacheService != null) {
         boolean reuseCache = CacheSettings.isCacheEnabled();
         boolean filterNext = CacheSettings.isPrefetchEnabled();
         if(this.audio.audioService != null) {
            // When the service holds a different playlist, isLoaded is false and currentItem is
            // AudioItem.empty(), so the block that sets the current item's status below never
            // runs.
            boolean isLoaded = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
            AudioItem currentItem = isLoaded?this.audio.audioService.getCurrentItem():AudioItem.empty();
            int playlistSize = this.audio.playlist.size();
            int i = 0;

            // isCancelled is checked before each item, so a cancel stops the loop partway through
            // the list. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its
            // partial result never refreshes the list.
            while(i < playlistSize && !this.isCancelled()) {
               AudioItem item = this.audio.playlist.getItem(i);
               // Null entries in the playlist are skipped.
               if(item != null) {
                  String cacheKey = item.getUri();
                  boolean itemIsCurrent = item.isSameAs(currentItem);
                  // Only URIs the cache service already tracks have their record read and
                  // adjusted. An untracked current item can still get a status set further down.
                  if(this.audio.audioCacheService.isTracked(cacheKey)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(cacheKey);
                     if(cacheItem.isDownloaded()) {
                        // A cached entry keeps its cached flag only when reuse is enabled and
                        // isTrackCached accepts the key.
                        boolean canRetain = reuseCache && this.audio.isTrackCached(cacheKey);
                        if(!canRetain) {
                           this.audio.audioCacheService.setDownloaded(cacheKey, false);
                           updated = true;
                        }
                     }

                     CacheState itemState = cacheItem.getState();
                     // A queued item is downloaded only if it is cacheable and not a live stream,
                     // and this branch does not set updated.
                     if(filterNext && itemState == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getType().isLiveStream()) {
                           this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if(itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
                        if(!isLoaded || !itemIsCurrent) {
                           this.audio.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
                           updated = true;
                        }
                     }
                  }

                  // If the service is neither playing nor paused, the current item's status is
                  // left unchanged.
                  if(isLoaded && itemIsCurrent) {
                     if(this.audio.audioService.isPlaying()) {
                        if(this.audio.audioService.isStreaming()) {
                           this.audio.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
                           updated = true;
                        } else {
                           this.audio.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
                           updated = true;
                        }
                     } else if(this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
                        updated = true;
                     }
                  }
               }

               ++i;
            }
         } else {
            // With no playback service no item can be current, so only the downloaded flags are
            // checked.
            int playlistSize = this.audio.playlist.size();
            int i = 0;

            while(i < playlistSize && !this.isCancelled()) {
               AudioItem item = this.audio.playlist.getItem(i);
               if(item != null) {
                  String cacheKey = item.getUri();
                  if(this.audio.audioCacheService.isTracked(cacheKey) && this.audio.audioCacheService.getItem(cacheKey).isDownloaded()) {
                     boolean canRetain = reuseCache && this.audio.isTrackCached(cacheKey);
                     if(!canRetain) {
                        this.audio.audioCacheService.setDownloaded(cacheKey, false);
                        updated = true;
                     }
                  }
               }

               ++i;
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
      // The adapter is refreshed only when at least one record changed.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
