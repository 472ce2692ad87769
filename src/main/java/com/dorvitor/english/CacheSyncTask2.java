package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Syncs the cache state of the tracks in a background thread so as not to
 * block the UI.
 *
 */
final class CacheSyncTask2 extends AsyncTask {

   /**
    * Must be assigned before execute(). doInBackground reads it on a worker thread without a null
    * check.
    */
   Audio63503 activity;

   @Override
   protected Object doInBackground(Object[] objects) {
      boolean updated = false;

      // Nothing is done until both the playlist and the cache service exist, and the result is
      // then false.
      if (activity.playlist != null && activity.audioCacheService != null) {
         final boolean keepCached = CacheSettings.isCacheEnabled();
         final boolean prefetchNext = CacheSettings.isPrefetchEnabled();

         if (activity.audioService != null) {
            final boolean currentPlaylist =
               activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            // When the service plays another playlist, currentItem is AudioItem.empty(). The
            // isCurrent checks below are also guarded by currentPlaylist.
            final AudioItem currentItem =
               currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

            // manage cache state relative to our current play state
            final int itemCount = activity.playlist.size();
            // isCancelled() is checked for each item, so a cancel stops the loop early. AsyncTask
            // then skips onPostExecute.
            for (int i = 0; i < itemCount && !isCancelled(); i++) {
               final AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  final String id = item.getUri();
                  // check if it's related to what's playing
                  final boolean isCurrent = item.isSameAs(currentItem);

                  if (activity.audioCacheService.isTracked(id)) {
                     // track is cached, drop it unless caching is enabled
                     // and its file is cached
                     final CacheItem ci = activity.audioCacheService.getItem(id);
                     // A cached item is kept only when caching is enabled and its file is cached.
                     // Otherwise its downloaded flag is cleared.
                     if (ci.isDownloaded() && !(keepCached && activity.audioCacheService.isCached(id))) {
                        activity.audioCacheService.setDownloaded(id, false);
                        updated = true;
                     }

                     // with pre-fetch enabled, request queued tracks
                     final CacheState state = ci.getState();
                     // Prefetch only requests queued, cacheable, non-local items. When this branch
                     // applies, the stale PLAYING/STREAMING check below is skipped.
                     if (prefetchNext && state == CacheState.QUEUED) {
                        if (item.isCacheable() && !item.getType().isLiveStream()) {
                           activity.audioCacheService.startDownload(item.getUri(), false, false);
                        }
                     } else {
                        // if it's marked as playing/streaming, but it's not
                        // the current item any more, update the state
                        if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                           // Stale play states become STOPPED. The current item's real state is
                           // written right after, so it never stays stopped.
                           if (!currentPlaylist || !isCurrent) {
                              activity.audioCacheService.setStatus(id, CacheState.STOPPED);
                              updated = true;
                           }
                        }
                     }
                  }

                  // These writes set updated on every pass while playing or paused, so the list is
                  // redrawn after each run.
                  if (currentPlaylist && isCurrent) {
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setStatus(id, CacheState.STREAMING);
                           updated = true;
                        } else {
                           activity.audioCacheService.setStatus(id, CacheState.PLAYING);
                           updated = true;
                        }
                     } else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(id, CacheState.PAUSED);
                        updated = true;
                     }
                  }
               }
            }
         } else {
            // only manage cache here
            final int itemCount = activity.playlist.size();

            // Without the audio service there is no play state, so only eviction applies.
            for (int i = 0; i < itemCount && !isCancelled(); i++) {
               final AudioItem item = activity.playlist.getItem(i);
               if (item != null) {
                  final String id = item.getUri();

                  if (activity.audioCacheService.isTracked(id)) {
                     // track is cached, drop it unless caching is enabled
                     // and its file is cached
                     final CacheItem ci = activity.audioCacheService.getItem(id);
                     if (ci.isDownloaded() && !(keepCached && activity.audioCacheService.isCached(id))) {
                        activity.audioCacheService.setDownloaded(id, false);
                        updated = true;
                     }
                  }
               }
            }
         }
      } else {
         if (activity.playlist != null) {
         }
      }

      return updated;
   }

   @Override
   protected void onCancelled() {
      // ignore
   }

   @Override
   protected void onPostExecute(Object o) {
      final Boolean updated = (Boolean) o;
      // doInBackground always returns a Boolean, so unboxing is safe. The list is redrawn only
      // when some cache state changed.
      if (!isCancelled() && updated) {
         final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }
}
