/*
 * Walks every item of the screen's playlist on a background thread, adjusting each tracked entry's
 * downloaded flag and state, and returns a Boolean telling whether anything changed. With a
 * playback service it also marks the current item as streaming, playing or paused and stops stale
 * playing or streaming entries; without one it only clears downloaded flags. onPostExecute
 * refreshes the list adapter only for a true result on a task that was not cancelled.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

// Brings the cache entries of the playlist in line with the current playback state.
final class CacheSyncTask20 extends AsyncTask {
   Audio63483 audio;

   /**
    * With a null playlist or a null cache service nothing is touched and the result is false.
    */
   protected final Object doInBackground(Object ... params) {
      boolean changed = false;
      if(this.audio.playlist != null && this.audio.audioCacheService != null) {
         boolean keepOnDisk = CacheSettings.isCacheEnabled();
         boolean prefetch = CacheSettings.isPrefetchEnabled();
         if(this.audio.audioService != null) {
            // When the screen's playlist is not the one the service plays, isCurrentPlaylist is
            // false, which alone keeps the final block from marking any item and makes every
            // playing or streaming entry be stopped.
            boolean isCurrentPlaylist = this.audio.playlist.isSamePlaylist(this.audio.audioService.getPlaylist());
            AudioItem currentItem = isCurrentPlaylist?this.audio.audioService.getCurrentItem():AudioItem.empty();
            int n = this.audio.playlist.size();

            // The isCancelled check ends the scan between items, so a cancelled task keeps
            // whatever changes it already made.
            for(int i = 0; i < n && !this.isCancelled(); ++i) {
               AudioItem item = this.audio.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if(this.audio.audioCacheService.isTracked(key)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                     // A flagged entry is unflagged unless keep-on-disk is enabled and isCached
                     // holds for its key.
                     if(cacheItem.isDownloaded()) {
                        boolean protect = false;
                        if(keepOnDisk && this.audio.isCached(key)) {
                           protect = true;
                        }

                        if(!protect) {
                           this.audio.audioCacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }

                     CacheState state = cacheItem.getState();
                     // A queued entry under prefetch gets a download only if its item is cacheable
                     // and not a live stream; it never reaches the stop check.
                     if(prefetch && state == CacheState.QUEUED) {
                        if(item.isCacheable() && !item.getType().isLiveStream()) {
                           this.audio.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else if(state == CacheState.PLAYING || state == CacheState.STREAMING) {
                        // Example: an entry left in PLAYING for track 3 while the service now
                        // plays track 4 is set to STOPPED.
                        if(!isCurrentPlaylist || !isCurrentItem) {
                           this.audio.audioCacheService.setStatus(key, CacheState.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // Runs whether or not the key is tracked; a service that is neither playing nor
                  // paused leaves the state unchanged.
                  if(isCurrentPlaylist && isCurrentItem) {
                     if(this.audio.audioService.isPlaying()) {
                        if(this.audio.audioService.isStreaming()) {
                           this.audio.audioCacheService.setStatus(key, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.audio.audioCacheService.setStatus(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.audio.audioService.isPaused()) {
                        this.audio.audioCacheService.setStatus(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // Without a playback service no item counts as current, so entry states are left as
            // they are.
            int count = this.audio.playlist.size();

            for(int i = 0; i < count && !this.isCancelled(); ++i) {
               AudioItem item = this.audio.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  if(this.audio.audioCacheService.isTracked(key)) {
                     CacheItem cacheItem = this.audio.audioCacheService.getItem(key);
                     if(cacheItem.isDownloaded()) {
                        boolean protect = false;
                        if(keepOnDisk && this.audio.isCached(key)) {
                           protect = true;
                        }

                        if(!protect) {
                           this.audio.audioCacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
      } else if(this.audio.playlist != null) {
         ;
      }

      return new Boolean(changed);
   }

   protected final void onCancelled() {
   }

   protected final void onPostExecute(Object o) {
      Boolean result = (Boolean)o;
      // result is never null here, because doInBackground always returns a new Boolean.
      if(!this.isCancelled() && result.booleanValue()) {
         BaseAdapter adapter = (BaseAdapter)this.audio.getListAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }

   }
}
