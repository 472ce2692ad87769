/*
 * On a background thread, brings the cache service's records for the activity's playlist into line
 * with the caching settings and the player, and returns whether any record changed. For each track
 * it drops downloaded marks that the settings or isCached no longer support, starts queued
 * prefetches, stops stale playing states and copies the player's state onto the current track.
 * onPostExecute then redraws the list. The audio field must be assigned before execute, because
 * doInBackground reads it at once.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class CacheStateRefreshTask22 extends AsyncTask {
   Audio63476 audio;

   @Override
   protected final Object doInBackground(Object[] params) {
      // Set only when a downloaded mark or a status is written; starting a prefetch does not set
      // it.
      boolean changed = false;
      // Without a playlist or a cache service nothing is written and false is returned, so no
      // redraw follows.
      if(this.audio.playlist != null && this.audio.cacheService != null) {
         boolean keepCached = CacheSettings.isCacheEnabled();
         boolean queueCaching = CacheSettings.isPrefetchEnabled();
         if(this.audio.playerService != null) {
            boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.playerService.getPlaylist());
            AudioItem currentTrack;
            // For a different playlist an empty item is compared instead, so no track counts as
            // current and every tracked PLAYING or STREAMING record in the playlist becomes
            // STOPPED.
            if(samePlaylist) {
               currentTrack = this.audio.playerService.getCurrentItem();
            } else {
               currentTrack = AudioItem.empty();
            }

            int count = this.audio.playlist.size();
            // Cancellation is checked before each item, and changes already written stay.
            for(int index = 0; index < count && !this.isCancelled(); index++) {
               AudioItem track = this.audio.playlist.getItem(index);
               if(track != null) {
                  String key = track.getUri();
                  boolean isCurrent = track.isSameAs(currentTrack);
                  if(this.audio.cacheService.isTracked(key)) {
                     CacheItem cacheItem = this.audio.cacheService.getItem(key);
                     int inUse;
                     if(cacheItem.isDownloaded()) {
                        // Example: with caching on and isCached true, the value is 1 and the mark
                        // stays; with caching off or no cached file, the value is 0 and the mark
                        // is cleared.
                        if(keepCached && this.audio.isCached(key)) {
                           inUse = 1;
                        } else {
                           inUse = 0;
                        }

                        if(inUse == 0) {
                           this.audio.cacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }

                     CacheState state = cacheItem.getState();
                     if(queueCaching && state == CacheState.QUEUED) {
                        // Live streams and uncacheable tracks stay queued.
                        if(track.isCacheable() && !track.getType().isLiveStream()) {
                           this.audio.cacheService.startDownload(track.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.audio.cacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // Playing while streaming gives STREAMING, other playback gives PLAYING and a
                  // pause gives PAUSED; any other player state writes nothing.
                  if(samePlaylist && isCurrent) {
                     if(this.audio.playerService.isPlaying()) {
                        if(this.audio.playerService.isStreaming()) {
                           this.audio.cacheService.setStatus(key, CacheState.STREAMING);
                        } else {
                           this.audio.cacheService.setStatus(key, CacheState.PLAYING);
                        }

                        changed = true;
                     } else if(this.audio.playerService.isPaused()) {
                        this.audio.cacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no player service only downloaded marks are checked, and statuses are left as
            // they are.
            int count = this.audio.playlist.size();
            for(int index = 0; index < count && !this.isCancelled(); index++) {
               AudioItem track = this.audio.playlist.getItem(index);
               if(track != null) {
                  String key = track.getUri();
                  if(this.audio.cacheService.isTracked(key) && this.audio.cacheService.getItem(key).isDownloaded()) {
                     int inUse;
                     if(keepCached && this.audio.isCached(key)) {
                        inUse = 1;
                     } else {
                        inUse = 0;
                     }

                     if(inUse == 0) {
                        this.audio.cacheService.setDownloaded(key, false);
                        changed = true;
                     }
                  }
               }
            }
         }
      } else {
         if(this.audio.playlist != null) {
         }

         changed = false;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled() {
   }

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task skips the redraw even when something changed.
      if(!this.isCancelled() && changed.booleanValue()) {
         ListAdapter listAdapter = this.audio.getListAdapter();
         if(listAdapter != null) {
            ((BaseAdapter)listAdapter).notifyDataSetChanged();
         }
      }

   }
}
