/*
 * Binding callback for Audio63656's audio service. On connect it stores the service, sets
 * serviceBound and updates the seek bar. If the player is paused it starts timeBlinker. It then
 * reconciles the activity's playlist with the service's and finishes by updating the mode icons.
 * On disconnect only serviceBound is cleared, so audioService still refers to the last service.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection7 implements ServiceConnection {
   final Audio63656 activity;
   
   AudioServiceConnection7(Audio63656 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The cast assumes the service hands back a ServiceBinder; any other binder type throws
      // ClassCastException here.
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.serviceBound = true;
      this.activity.updateSeekBar();
      Audio63656.isLoggingEnabled();
      if (this.activity.audioService.getState() == PlayerState.Paused) {
         this.activity.timeBlinker.start();
      }

      if (this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         // A non-empty service playlist is adopted only when isSamePlaylist matches and is
         // otherwise left as the service has it. A null or empty one falls to the else branch,
         // which gives the service the activity's playlist.
         if (servicePlaylist != null && servicePlaylist.size() != 0) {
            if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
               // From here the activity works on the service's own Playlist instance, and the
               // adapter is repointed to the same object.
               this.activity.playlist = servicePlaylist;
               this.activity.audioService.refresh();
               AudioService service = this.activity.audioService;
               service.setAutoResume(Audio63656.isAutoResumeEnabled());
               Audio63656.isAutoResumeEnabled();
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
            AudioService service = this.activity.audioService;
            service.setAutoResume(Audio63656.isAutoResumeEnabled());
         }

         Audio63656.isAutoResumeEnabled();
         // The list adapter is updated and firstLoad cleared only while it is set.
         if (this.activity.firstLoad) {
            this.activity.updateListAdapter(this.activity.getListView());
            this.activity.firstLoad = false;
         }
      }

      Audio63656.updateModeIcons(this.activity);
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceBound = false;
   }
}
