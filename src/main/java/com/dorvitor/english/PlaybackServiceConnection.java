package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Used when the activity is started to bind to the audio service.
 *
 */
final class PlaybackServiceConnection implements ServiceConnection {

   final Audio63504 activity;

   /**
    * Creates a new {@link PlaybackServiceConnection} instance.
    *
    * @param audioActivity The list activity instance.
    */
   PlaybackServiceConnection(final Audio63504 audioActivity) {
      activity = audioActivity;
   }

   @Override
   public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
      final ServiceBinder serviceBinder = (ServiceBinder) binder;
      activity.audioService = (AudioService) serviceBinder.getService();
      activity.serviceConnected = true;

      // The seek bar is refreshed as soon as the service is known. The controls are refreshed only
      // when the player is paused.
      activity.updateSeekBar();

      Audio63504.isFirstLaunch();

      if (activity.audioService.getState() == PlayerState.Paused) {
         if (activity.timeBlinker != null) activity.timeBlinker.start();
      }

      if (activity.playlist != null && activity.audioService != null) {
         final Playlist svcPlaylist = activity.audioService.getPlaylist();
         // Three cases. An empty service takes our playlist. One with the same tracks is adopted,
         // so activity, adapter and service share one instance. A different playlist is left as it
         // is on both sides.
         if (svcPlaylist == null || svcPlaylist.size() == 0) {
            // the service has no playlist, give it ours
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.refresh();
            activity.audioService.setAutoResume(false);
         } else if (activity.playlist.isSamePlaylist(svcPlaylist)) {
            // the service holds an equivalent playlist, use its instance
            activity.playlist = svcPlaylist;
            activity.audioService.refresh();
            activity.audioService.setAutoResume(false);
            Audio63504.isFirstLaunch();

            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) activity.getListAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(svcPlaylist);
            }
         }

         Audio63504.isFirstLaunch();

         // The list refresh, with its one-time auto-play check, runs only when initialSync is set
         // and the activity has a playlist.
         if (activity.initialSync) {
            activity.refreshList(activity.getListView());
            activity.initialSync = false;
         }
      }

      // Runs even when the activity has no playlist.
      activity.serviceBinding = false;
      activity.updateShuffleIndicator(activity.getPlaylistMode());
      activity.updateRepeatIndicator(activity.getRepeatMode());
   }

   @Override
   public void onServiceDisconnected(final ComponentName componentName) {
      activity.serviceConnected = false;
   }
}
