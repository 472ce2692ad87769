/*
 * Applies the playlist manager service's results to the Audio63669 screen. A loaded or expanded
 * playlist is fetched from the manager's static current-playlist slot, not from the intent. It
 * replaces the activity's playlist, takes the stored repeat and shuffle modes, and is pushed to
 * the list, the indicators and, when allowed, the audio service. A load that finds nothing starts
 * an expansion, whose result comes back later as PLAYLIST_EXPANDED. Expansion and expansion errors
 * both end by hiding the refresh progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63669$PlaylistManagerReceiver extends BroadcastReceiver {
      /*
      * Keep reference to the parent object, so we know who to notify.
      */
      private final Audio63669 activity;
      
      /**
       * Returns null for a missing extra or an unknown name, so a bad status string is ignored
       * rather than thrown.
       */
      private static PlaylistStatus parseStatus(String name) {
      if(name == null)
      {
         return null;
      }
      try
      {
         return PlaylistStatus.valueOf(name);
      }
      catch(IllegalArgumentException e)
      {
         return null;
      }
      }
      
      public Audio63669$PlaylistManagerReceiver(Audio63669 activity) {
      super();
      this.activity = activity;
      }
   
   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
         /*
         * The audio service takes the loaded playlist only if it has no
         * playlist or plays one from the same source
         */
         boolean updateAudioService = true;
         
         // This check must run before activity.playlist is replaced, so it compares against the
         // playlist shown before the load. The service is updated only when it is bound and either
         // has no playlist or is playing one from the same source.
         if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
         {
            updateAudioService = false;
         }
         
         // The modes come from preferences, so any modes stored with the loaded playlist are
         // overwritten by the user's current choice.
         RepeatMode repeatMode = activity.getRepeatMode();
         PlayOrder shuffleMode = activity.getShuffleMode();
         // A null slot means nothing usable arrived, and the screen and service are then left as
         // they were.
         Playlist loadedPlaylist = Audio63669_PlaylistManager.getCurrentPlaylist();
         if(loadedPlaylist != null)
         {
            activity.playlist = loadedPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setPlayOrder(shuffleMode);
            // applyPlaylist carries the service's current track over to the new playlist when both
            // come from the same source, so the highlighted row stays on the playing track.
            activity.applyPlaylist(activity.playlist);
            activity.refreshListAdapter(activity.getListView());
            activity.refreshIndicators();
            // Only the load path saves here; the expand path relies on the SAVE_AFTER_EXPANDING
            // extra that expandPlaylist sends to the manager.
            activity.savePlaylist();
            if(updateAudioService)
            {
               /*
               * Setting the playlist and resetting playback ensures that
               * the audio service's current URI matches the current playlist's
               * current track.
               */
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }
            activity.updateSeekBar();
            // After the seek bar refresh, a service paused on this playlist has its ticker
            // stopped.
            if(activity.audioService != null && activity.isPlayingCurrentPlaylist() && activity.audioService.getState() == PlayerState.Paused)
            {
               activity.stopTicker();
            }
         }
      }
      else if("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
         // With no saved playlist to load, the screen starts an expansion; its outcome arrives as
         // PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
         activity.expandPlaylist();
      }
      else if("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
         // Same decision as the loaded branch, again taken before the displayed playlist is
         // swapped.
         boolean updateAudioService = true;
         if(activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
         {
            updateAudioService = false;
         }
         
         RepeatMode repeatMode = activity.getRepeatMode();
         PlayOrder shuffleMode = activity.getShuffleMode();
         Playlist loadedPlaylist = Audio63669_PlaylistManager.getCurrentPlaylist();
         if(loadedPlaylist != null)
         {
            activity.playlist = loadedPlaylist;
            activity.playlist.setRepeatMode(repeatMode);
            activity.playlist.setPlayOrder(shuffleMode);
            activity.applyPlaylist(activity.playlist);
            activity.refreshListAdapter(activity.getListView());
            activity.refreshIndicators();
            if(updateAudioService)
            {
               /*
               * Setting the playlist and resetting playback ensures that
               * the audio service's current URI matches the current playlist's
               * current track.
               */
               activity.audioService.setPlaylist(activity.playlist);
               activity.audioService.refresh();
            }
         }
         // Hidden even when the slot held no playlist, so the spinner is always cleared once an
         // expansion broadcast arrives.
         activity.hideRefreshProgress();
      }
      else if("com.dorvitor.english.Audio63669.PlaylistManager.broadcast.ERROR".equals(action))
      {
         String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
         PlaylistStatus status = parseStatus(statusString);
         if(status != null)
         {
            // Only ERROR_EXPANDING changes the screen, by ending the spinner started in
            // expandPlaylist; other statuses, and names that can't be parsed, are ignored.
            switch(status)
            {
               
               case ERROR_EXPANDING:
               activity.hideRefreshProgress();
               break;
               
               default:
               break;
            }
         }
      }
   }
}
