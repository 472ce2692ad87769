/*
 * Reconciles an Audio63483 screen with the playback service once it binds: it stores the service,
 * refreshes the seek bar and then settles which playlist both sides use. A matching non-empty
 * service playlist replaces the screen's copy and the adapter's, while an empty or absent one is
 * overwritten with the screen's playlist.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection20 implements ServiceConnection {
   final Audio63483 audio;

   AudioServiceConnection20(Audio63483 audio) {
      this.audio = audio;
   }

   public final void onServiceConnected(ComponentName className, IBinder service) {
      this.audio.audioService = (AudioService) ((ServiceBinder)service).getService();
      this.audio.serviceConnected = true;
      this.audio.refreshSeekBar();
      // A service that is already paused when the screen binds starts the time blink at once.
      if(this.audio.audioService.getState() == PlayerState.Paused) {
         this.audio.startTimeBlink();
      }

      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            // A non-empty service playlist that differs from the screen's is left alone on both
            // sides.
            if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.refresh();
               this.audio.audioService.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.refresh();
            this.audio.audioService.setAutoResume(false);
         }

         // The flag is cleared after the list refresh, so that refresh runs once per pending load.
         if(this.audio.initialLoadPending) {
            this.audio.refreshListContent(this.audio.getListView());
            this.audio.initialLoadPending = false;
         }
      }

      this.audio.updateModeIcons();
   }

   public final void onServiceDisconnected(ComponentName className) {
      this.audio.serviceConnected = false;
   }
}
