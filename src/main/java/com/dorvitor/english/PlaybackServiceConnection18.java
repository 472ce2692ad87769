/*
 * Handles the audio service binding for Audio63476. It stores the service, sets serviceConnected,
 * refreshes the seek bar and starts timeBlinker when the player is paused. It then reconciles the
 * playlists and finally redraws the shuffle and repeat indicators from the service's modes.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection18 implements ServiceConnection {
   final Audio63476 audio;

   PlaybackServiceConnection18(Audio63476 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.playerService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceConnected = true;
      this.audio.updateSeekBar();
      if(this.audio.playerService.getState() == PlayerState.Paused) {
         this.audio.timeBlinker.start();
      }

      if(this.audio.playlist != null && this.audio.playerService != null) {
         Playlist servicePlaylist = this.audio.playerService.getPlaylist();
         // A non-empty service playlist wins. If it is this playlist, the activity adopts it and repoints
         // the adapter. A null or empty one is replaced by the activity's playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // When the service holds a different non-empty playlist, neither side changes.
            if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.playerService.refresh();
               this.audio.playerService.setAutoResume(false);
               PlaylistAdapter listAdapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // After the hand-over, refresh is called and auto-resume is turned off, in the same
            // order as the adopt branch.
            this.audio.playerService.setPlaylist(this.audio.playlist);
            this.audio.playerService.refresh();
            this.audio.playerService.setAutoResume(false);
         }

         // needsServiceSync limits the adapter refresh to one connection that has a playlist;
         // clearing it stops later reconnects from repeating it.
         if(this.audio.needsServiceSync) {
            this.audio.refreshAdapter(this.audio.getListView());
            this.audio.needsServiceSync = false;
         }
      }

      // Runs even when the activity has no playlist.
      this.audio.updateShuffleIndicator(this.audio.getShuffleMode());
      this.audio.updateRepeatIndicator(this.audio.getRepeatMode());
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared, and playerService still points at the old service.
      this.audio.serviceConnected = false;
   }
}
