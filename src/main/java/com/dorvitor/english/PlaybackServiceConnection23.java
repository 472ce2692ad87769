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
      // The binder must be a ServiceBinder; any other type throws ClassCastException.
      this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
      this.audio.serviceConnected = true;
      this.audio.updateSeekBar();
      this.audio.refreshPlaybackState();
      if(this.audio.audioService.getPlayerState() == PlayerState.Paused) {
         this.audio.resumeFromPause();
      }

      if(this.audio.playlist != null && this.audio.audioService != null) {
         Playlist servicePlaylist = this.audio.audioService.getPlaylist();
         // A non-empty service playlist takes precedence and, if it differs, replaces the
         // activity's and the adapter's. A null or empty one is overwritten with the activity's
         // playlist.
         if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(this.audio.playlist.isDifferent(servicePlaylist)) {
               this.audio.playlist = servicePlaylist;
               this.audio.audioService.refreshQueue();
               this.audio.audioService.selectTrack(this.audio.getActiveTrackIndex());
               this.audio.getActiveTrackIndex();
               PlaylistAdapter listAdapter = (PlaylistAdapter)this.audio.getListAdapter();
               if(listAdapter != null) {
                  listAdapter.setPlaylist(servicePlaylist);
               }
            }
         } else {
            this.audio.audioService.setPlaylist(this.audio.playlist);
            this.audio.audioService.refreshQueue();
            this.audio.audioService.selectTrack(this.audio.getActiveTrackIndex());
         }

         this.audio.getActiveTrackIndex();
         // Saved list state and playback are restored only when firstStart is set, and only after
         // the playlists agree.
         if(this.audio.firstStart) {
            this.audio.restoreListState();
            this.audio.restorePlayback();
         }
      }

      // Called even when the activity has no playlist.
      this.audio.finishServiceConnect();
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference.
      this.audio.serviceConnected = false;
   }
}
