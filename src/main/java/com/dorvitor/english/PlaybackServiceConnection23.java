/*
 * Handles the audio service binding for Audio63477. It stores the service, sets serviceConnected,
 * updates the seek bar and starts the progress ticker if the player is paused. It then reconciles
 * the playlists and ends by calling updateModeIndicators whether or not a playlist exists.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection23 implements ServiceConnection {
   final Audio63477 audio;

   PlaybackServiceConnection23(Audio63477 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceConnected = true;
      this.audio.updateSeekBar();
      if(this.audio.audioService.getState() == PlayerState.Paused) {
         this.audio.startProgressTicker();
      }

      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         // A non-empty service playlist takes precedence and, if it is this playlist, replaces the
         // activity's and the adapter's. A null or empty one is overwritten with the activity's
         // playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // A non-empty service playlist that is a different one leaves both the activity and
            // the service untouched.
            if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.refresh();
               this.audio.audioService.setAutoResume(false);
               PlaylistAdapter listAdapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            // The hand-over is followed by refresh and by turning off auto-resume, as in the adopt
            // branch.
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.refresh();
            this.audio.audioService.setAutoResume(false);
         }

         // firstStart limits the adapter update to one connection that has a playlist; resetting
         // it keeps later reconnects from repeating it.
         if(this.audio.firstStart) {
            this.audio.updateListAdapter(this.audio.getListView());
            this.audio.firstStart = false;
         }
      }

      this.audio.updateModeIndicators();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // The audioService reference is kept, and only the flag drops.
      this.audio.serviceConnected = false;
   }
}
