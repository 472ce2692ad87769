/*
 * Walks the activity's playlist on a background thread and brings the cache service's per-track
 * records into line with the cache settings and with what the audio service is playing.
 * doInBackground returns a Boolean change flag, and onPostExecute reads it on the UI thread to
 * redraw the list only when something changed and the task was not cancelled. Both methods read
 * the activity field without a null check, so it has to be assigned before the task runs. The
 * loops test isCancelled on every pass, so a cancel stops the work between tracks.
 */
package com.dorvitor.english;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheStateTask
   extends AsyncTask<Object,Void,Object>
{
   /**
    * No constructor sets this field; it is assigned from outside before execute.
    */
   Audio63621  activity;

   @Override
   protected final Object doInBackground( final Object[] params )
   {
      // Turns true as soon as any setDownloaded or setStatus call is made; an empty playlist or a
      // missing cache service leaves it false.
      boolean    changeMade  = false;
      boolean    isPlaying   = false;

      // Without a playlist or a cache service nothing is checked and the task reports no change.
      if ((activity.playlist != null) && (activity.audioCacheService != null))
      {
         // Each setting is read once per run, so a change made while the task runs only takes
         // effect on the next run.
         boolean  keepCached  = CacheSettings.isCacheEnabled();
         boolean  loadQueued  = CacheSettings.isPrefetchEnabled();

         // With an audio service, the task handles downloaded flags, queued downloads and play
         // states; without one, only downloaded flags are checked.
         if (activity.audioService != null)
         {
            // See if the service is playing our playlist.
            isPlaying   = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

            // If we are playing, get the current track, we will mark this
            // as playing as details are refreshed.
            final AudioItem  currentTrack =
               ((isPlaying == true) ? activity.audioService.getCurrentItem(): AudioItem.empty());

            // Grab each track with a key value and update the status, downloaded and
            // streaming flags.
            final int  trackCount   = activity.playlist.size();

            // Ends early once the task is cancelled; calls already sent to the cache service are
            // not undone.
            for (int pos = 0; (pos < trackCount) && (isCancelled() == false); pos++)
            {
               final AudioItem  track  = activity.playlist.getItem(pos);

               if (track == null)
                  continue;

               final String   key = track.getUri();
               // True only for the track the service is currently on; when another playlist is
               // playing, the comparison is made against the empty item.
               final boolean  ct  = track.isSameAs(currentTrack);

               // Only tracks the cache service already tracks get the downloaded and state checks,
               // but the play-state update below runs for every track.
               if ((activity.audioCacheService.isTracked(key)) == true)
               {
                  // MARK :: STATUS.DOWNLOADED

                  final CacheItem  item = activity.audioCacheService.getItem(key);

                  // Do we need to remove any downloaded tracks and have any?
                  if (item.isDownloaded() == true)
                  {
                     // The flag is cleared when caching is off or Audio63621.isCached reports
                     // false for this key; with caching on and isCached true, it stays set.
                     if ((keepCached == false) || (Audio63621.isCached(activity,key) == false))
                     {
                        activity.audioCacheService.setDownloaded(key,false);
                        changeMade  = true;
                     }
                  }

                  // The state picks one of two mutually exclusive branches: start a queued
                  // download, or stop a stale play state.
                  final  CacheState  itemStatus = item.getState();

                  if ((loadQueued == true) && (itemStatus == CacheState.QUEUED))
                  {
                     // A queued item is started only while prefetch is on, the track is cacheable
                     // and it is not a live stream; starting it does not count as a change.
                     if ((track.isCacheable() == true) && (track.getType().isLiveStream() == false))
                        activity.audioCacheService.startDownload(track.getUri(), false, false);
                  }
                  else if ((itemStatus == CacheState.PLAYING) || (itemStatus == CacheState.STREAMING))
                  {
                     // A PLAYING or STREAMING record is reset to STOPPED when the service is on
                     // another playlist or another track, e.g. track 2 still marked PLAYING after
                     // playback moved to track 3.
                     if ((isPlaying == false) || (ct == false))
                     {
                        activity.audioCacheService.setStatus(key,CacheState.STOPPED);
                        changeMade  = true;
                     }
                  }
               }

               // Update to playing/paused/streaming.
               if ((isPlaying == true) && (ct == true))
               {
                  // audioPaused holds the result of isPlaying(); when it is true, isStreaming()
                  // chooses between STREAMING and PLAYING.
                  final boolean audioPaused  = activity.audioService.isPlaying();

                  if (audioPaused == true)
                  {
                     final boolean audioStreaming  = activity.audioService.isStreaming();

                     if (audioStreaming == true)
                     {
                        activity.audioCacheService.setStatus(key,CacheState.STREAMING);
                        changeMade  = true;
                     }
                     else
                     {
                        activity.audioCacheService.setStatus(key,CacheState.PLAYING);
                        changeMade  = true;
                     }
                  }
                  else
                  {
                     // When isPlaying() is false, only a true isPaused() leads to PAUSED;
                     // otherwise the stored status is left alone.
                     final boolean  audioStopped   = activity.audioService.isPaused();

                     if (audioStopped == true)
                     {
                        activity.audioCacheService.setStatus(key,CacheState.PAUSED);
                        changeMade  = true;
                     }
                  }
               }
            }
         }
         else
         {
            // No audio service: only downloaded flags are reconciled, by the same rule as above.
            final int  trackCount   = activity.playlist.size();

            for (int pos = 0; (pos < trackCount) && (isCancelled() == false); pos++)
            {
               final AudioItem  track  = activity.playlist.getItem(pos);

               if (track == null)
                  continue;

               final String   key = track.getUri();

               if ((activity.audioCacheService.isTracked(key)) == true)
               {
                  final CacheItem  item = activity.audioCacheService.getItem(key);

                  // Do we need to remove any downloaded tracks and have any?
                  if (item.isDownloaded() == true)
                  {
                     if ((keepCached == false) || (Audio63621.isCached(activity,key) == false))
                     {
                        activity.audioCacheService.setDownloaded(key,false);
                        changeMade  = true;
                     }
                  }
               }
            }
         }
      }

      // Boxed, because onPostExecute casts the Object result back to Boolean.
      return(new Boolean(changeMade));
   }

   @Override
   protected final void onPostExecute( final Object result )
   {
      // Resolves to TRUE only if the task was not cancelled and at least one change was made.
      final Boolean  doUpdate =
         (((isCancelled() == false) && (((Boolean)result).booleanValue() == true)) ? Boolean.TRUE: Boolean.FALSE);

      // The reference comparison holds because doUpdate is always one of the two Boolean
      // constants.
      if (doUpdate == Boolean.TRUE)
      {
         final BaseAdapter  adapter =
            ((BaseAdapter)activity.getListAdapter());

         // Without an adapter the redraw is skipped.
         if (adapter != null)
            adapter.notifyDataSetChanged();
      }
   }

   /**
    * Nothing is rolled back on cancel; updates already made in the cache service remain.
    */
   @Override
   protected final void onCancelled()
   {
   }
}
