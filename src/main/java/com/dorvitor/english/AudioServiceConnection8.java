package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound audio service on the owner, then aligns the owner's and the service's
 * playlists.
 */
final class AudioServiceConnection8 implements ServiceConnection {
   final Audio63672 audio;

   AudioServiceConnection8(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder must be a ServiceBinder. Any other binder throws ClassCastException here.
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceBound = true;
      this.audio.updateSeekBar();
      Audio63672 owner = this.audio;
      Audio63672.access$3900();
      if(this.audio.audioService.getState() == PlayerState.Paused) {
         Audio63672.access$6400(this.audio);
      }

      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         // A non-empty service playlist replaces the owner's only if shouldReplaceWith accepts it.
         // A null or empty one is overwritten with the owner's playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.audio.playlist.shouldReplaceWith(servicePlaylist)) {
               // After the swap, the owner, the service and the list adapter all refer to the
               // service's playlist.
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.prepare();
               AudioService service = this.audio.audioService;
               Audio63672 current = this.audio;
               service.setCallback(Audio63672.access$4600());
               Audio63672 again = this.audio;
               Audio63672.access$4600();
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.prepare();
            AudioService service = this.audio.audioService;
            Audio63672 current = this.audio;
            service.setCallback(Audio63672.access$4600());
         }

         Audio63672 current = this.audio;
         Audio63672.access$4600();
         // The two sync steps run only after the playlists are aligned.
         if(this.audio.needsInitialSync) {
            Audio63672.access$7200(this.audio);
            Audio63672.access$7300(this.audio);
         }
      }

      Audio63672.access$6700(this.audio);
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared. audioService keeps its last reference.
      this.audio.serviceBound = false;
   }
}
