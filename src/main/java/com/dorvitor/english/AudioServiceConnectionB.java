package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service and brings the activity's and service's playlists into step when
 * the connection is made.
 */
final class AudioServiceConnectionB
   implements ServiceConnection
{
final Audio63623 activity;

AudioServiceConnectionB( final Audio63623 activity )
{
   this.activity = activity;
}

@Override
public final void onServiceConnected(
   final ComponentName className,
   final IBinder       iBinder
)
{
   // Get the local binder service access.
   final ServiceBinder  binder  = (ServiceBinder)iBinder;

   // Extract our service from the binder.
   activity.audioService   = (AudioService)binder.getService();
   // The bound flag is set before the seek bar and controls are refreshed.
   activity.serviceBound   = true;

   // Set up the progress bar and timer/elapsed indicators.
   activity.updateSeekBar();
   Audio63623.isFeatureEnabled();

   // Does the state say we are already paused?
   if (activity.audioService.getState() == PlayerState.Paused)
      if (activity.timeBlinker != null) activity.timeBlinker.start();

   // Keep the activity and service playlists in step.
   if ((activity.playlist != null) && (activity.audioService != null))
   {
      final Playlist  servicePlaylist  = activity.audioService.getPlaylist();

      // An absent or empty service playlist is filled with the activity's playlist. Otherwise the
      // service's playlist is kept, and the activity adopts it when it is the same playlist.
      if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
      {
         // Send the playlist object up to the service.
         activity.audioService.setPlaylist(activity.playlist);

         // Force the service back to life and set the ID.
         activity.audioService.refresh();
         activity.audioService.setAutoResume(false);
      }
      else
      {
         if (activity.playlist.isSamePlaylist(servicePlaylist) == true)
         {
            // Hold the current service playlist in the UI.
            activity.playlist = servicePlaylist;

            // Force the service back to life and set the ID.
            activity.audioService.refresh();
            activity.audioService.setAutoResume(false);
            Audio63623.isFeatureEnabled();

            // The adapter is given the service's playlist object so the list shows the same items.
            final PlaylistAdapter  adapter = (PlaylistAdapter) activity.getListAdapter();
            if (adapter != null)
               adapter.setPlaylist(servicePlaylist);
         }
      }

      Audio63623.isFeatureEnabled();

      // First-load handling and list offset restore run only while firstLoad is set.
      if (activity.firstLoad == true)
      {
         activity.refreshListAdapter(activity.getListView());

         activity.firstLoad = false;
      }
   }

   // Runs even when the activity has no playlist.
   activity.bindRequested = false;
   activity.updateShuffleIndicator(activity.getShuffleMode());
   activity.updateRepeatIndicator(activity.getRepeatMode());
}

@Override
public final void onServiceDisconnected(final ComponentName className)
{
   // Only the bound flag is reset; audioService keeps its last reference.
   activity.serviceBound  = false;
}
}
