/*
 * Binding callback for Audio63657's audio service. On connect it stores the service, refreshes the
 * seek bar, starts blinking when playback is paused, and reconciles playlists. A null or empty
 * service playlist is replaced by the activity's. A matching one is adopted by the activity and
 * its adapter. A different non-empty one is left alone. On disconnect only serviceConnected is
 * cleared, so audioService keeps its last reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection22 implements ServiceConnection {
   final Audio63657 activity;
   
   AudioServiceConnection22(Audio63657 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder, so a service returning any other binder type makes
      // this throw ClassCastException.
      this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.activity.serviceConnected = true;
      this.activity.updateSeekBar();
      Audio63657.isLoggingEnabled();
      if(this.activity.audioService.getState() == PlayerState.Paused) {
         this.activity.startBlinking();
      }

      if(this.activity.playlist != null && this.activity.audioService != null) {
         Playlist servicePlaylist = this.activity.audioService.getPlaylist();
         if(servicePlaylist == null || servicePlaylist.size() == 0) {
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.refresh();
            AudioService service = this.activity.audioService;
            service.setAutoResume(Audio63657.isAutoResumeEnabled());
         } else if(this.activity.playlist.isSamePlaylist(servicePlaylist)) {
            // After this, the activity, the service and, when present, the adapter all hold the
            // same Playlist object.
            this.activity.playlist = servicePlaylist;
            this.activity.audioService.refresh();
            AudioService service = this.activity.audioService;
            service.setAutoResume(Audio63657.isAutoResumeEnabled());
            Audio63657.isAutoResumeEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
            if(adapter != null) {
               adapter.setPlaylist(servicePlaylist);
            }
         }

         Audio63657.isAutoResumeEnabled();
         // The list adapter is updated and autoPlayPending cleared only while it is set.
         if(this.activity.autoPlayPending) {
            this.activity.updateListAdapter(this.activity.getListView());
            this.activity.autoPlayPending = false;
         }
      }

      // Mode indicators are updated on every connect, whether or not a playlist was reconciled.
      this.activity.updateModeIndicators();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.activity.serviceConnected = false;
   }
}
