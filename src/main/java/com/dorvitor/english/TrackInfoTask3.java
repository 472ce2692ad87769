/*
 * In the background, reconciles the cache service's entries for Audio63475's playlist with the
 * caching settings and the player, and reports whether any entry was written. Entries whose
 * downloaded mark is no longer backed lose it, queued entries may start prefetching, leftover
 * playing states are stopped and the current track takes the player's state. onPostExecute then
 * notifies the list adapter. Because there is no constructor, audio must be set before execute.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

final class TrackInfoTask3 extends AsyncTask {
   Audio63475 audio;

   @Override
   protected final Object doInBackground(Object[] params) {
      // True only after a downloaded mark or a status is written; starting a download leaves it
      // false.
      boolean changed = false;
      // A missing playlist or cache service means nothing is written and false is returned, so
      // there is no redraw.
      if(this.audio.playlist != null && this.audio.cacheService != null) {
         boolean keepCached = CacheSettings.isCacheEnabled();
         boolean queueCaching = CacheSettings.isPrefetchEnabled();
         if(this.audio.playerService != null) {
            boolean samePlaylist = this.audio.playlist.isSamePlaylist(this.audio.playerService.getPlaylist());
            AudioItem currentTrack;
            // For any other playlist an empty item is matched against, so no track is current and
            // each tracked PLAYING or STREAMING entry is set to STOPPED.
            if(samePlaylist) {
               currentTrack = this.audio.playerService.getCurrentItem();
            } else {
               currentTrack = AudioItem.empty();
            }

            int count = this.audio.playlist.size();
            // Cancellation is tested before each item; entries already written stay changed.
            for(int index = 0; index < count && !this.isCancelled(); index++) {
               AudioItem track = this.audio.playlist.getItem(index);
               if(track != null) {
                  String key = track.getUri();
                  boolean isCurrent = track.isSameAs(currentTrack);
                  if(this.audio.cacheService.isTracked(key)) {
                     CacheItem cacheItem = this.audio.cacheService.getItem(key);
                     int inUse;
                     if(cacheItem.isDownloaded()) {
                        // Example: caching on and isCached true give 1, so the mark is kept;
                        // caching off or an uncached file give 0, so the mark is cleared.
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
                        // Uncacheable tracks and live streams remain queued.
                        if(track.isCacheable() && !track.getType().isLiveStream()) {
                           this.audio.cacheService.startDownload(track.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                        this.audio.cacheService.setStatus(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // A player that is playing gives STREAMING when streaming and PLAYING otherwise,
                  // a paused player gives PAUSED, and other states write nothing.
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
            // Without a player service, only downloaded marks are checked and statuses are not
            // touched.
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
      // A cancelled task does no redraw, whatever the result.
      if(!this.isCancelled() && changed.booleanValue()) {
         ListAdapter listAdapter = this.audio.getListAdapter();
         if(listAdapter != null) {
            ((BaseAdapter)listAdapter).notifyDataSetChanged();
         }
      }

   }
}
