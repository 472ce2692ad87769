/*
 * Binds an Audio63672 screen to the playback service. On connect it stores the service, refreshes
 * the seek bar and blink state, then reconciles the screen's playlist with the service's playlist
 * so both show the same one. The owner's audioService, serviceBound, playlist and needsInitialSync
 * fields are shared state written here and read by the screen's other callbacks.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection8 implements ServiceConnection {
   final Audio63672 audio;

   AudioServiceConnection8(Audio63672 audio) {
      this.audio = audio;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder, so a service that returns any other binder type makes
      // this throw ClassCastException.
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceBound = true;
      this.audio.updateSeekBar();
      // A service that is already paused at connect time starts the time label blinking right
      // away.
      if(this.audio.audioService.getState() == PlayerState.Paused) {
         this.audio.startProgressBlink();
      }

      // Sync is skipped entirely when the screen has no playlist yet.
      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         // A non-empty service playlist replaces the owner's only if isSamePlaylist accepts it.
         // A null or empty one is overwritten with the owner's playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.audio.playlist.isSamePlaylist(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.refresh();
               AudioService service = this.audio.audioService;
               service.setAutoResume(false);
               PlaylistAdapter adapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.refresh();
            AudioService service = this.audio.audioService;
            service.setAutoResume(false);
         }

         // needsInitialSync makes the list view refresh only on the first connect after it is set,
         // and it is cleared right after.
         if(this.audio.needsInitialSync) {
            this.audio.refreshListView(this.audio.getListView());
            this.audio.needsInitialSync = false;
         }
      }

      this.audio.updateModeIcons();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference.
      this.audio.serviceBound = false;
   }
}
