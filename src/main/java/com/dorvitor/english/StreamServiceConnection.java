package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects the activity to AudioService and reconciles the activity's playlist with the one the
 * service already holds.
 */
final class StreamServiceConnection implements ServiceConnection {
   final Audio63484 audio;

   StreamServiceConnection(Audio63484 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      // Assumes the binder is a ServiceBinder wrapping an AudioService; any other binder fails
      // with ClassCastException.
      this.audio.audioService = (AudioService)((ServiceBinder)service).getService();
      this.audio.serviceConnected = true;
      this.audio.updateSeekBar();
      Audio63484.access$3900();
      if(this.audio.audioService.getState() == PlayerState.Paused) {
         Audio63484.access$6400(this.audio);
      }

      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         // A non-empty service playlist is adopted only when it matches ours, and a mismatch is
         // left alone. A null or empty one is replaced by the activity's playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.audio.playlist.matches(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.preparePlaylist();
               this.audio.audioService.configure(Audio63484.access$4600());
               Audio63484.access$4600();
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.preparePlaylist();
            this.audio.audioService.configure(Audio63484.access$4600());
         }

         Audio63484.access$4600();
         // The pending steps run only once a playlist has been synced.
         if(this.audio.pendingSelection) {
            Audio63484.access$7200(this.audio);
            Audio63484.access$7300(this.audio);
         }
      }

      Audio63484.access$6700(this.audio);
   }

   public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference.
      this.audio.serviceConnected = false;
   }
}
