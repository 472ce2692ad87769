/*
 * Handles the playlist manager's broadcasts for the audio screen, which registers this receiver in
 * onStart and unregisters it in onStop. When a playlist has been loaded or expanded, the new list
 * is read from the manager's static current-playlist holder rather than from the intent. It takes
 * over the repeat and play-order settings already in effect, is reconciled with the service
 * through syncServicePlaylist, and is shown in the list with refreshed mode icons. A failed load
 * falls back to an expansion, a save needs nothing, and an expansion error only removes the
 * refresh spinner. Both success paths decide before the swap whether the service may be handed the
 * new list directly.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63637$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63637 activity;
    
    public Audio63637$PlaylistManagerReceiver(Audio63637 activity) {
        this.activity = activity;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                action)) {
            // updateService stays true only when a service exists and either holds no playlist or
            // holds one equivalent to the activity's current list. Example: the service is bound
            // but playing another screen's playlist, so getPlaylist() is non-null and
            // isSamePlaylist is false. That gives false, and the service keeps its own list.
            boolean updateService = true;
            if (activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                updateService = false;
            }
            // Read before activity.playlist is replaced, because both getters can fall back to the
            // current playlist's settings.
            RepeatMode oldRepeatMode = activity.getRepeatMode();
            PlayOrder oldPlayOrder = activity.getShuffleMode();
            
            // If the holder is empty, the broadcast changes nothing.
            Playlist newList = Audio63637_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(oldRepeatMode);
                activity.playlist.setPlayOrder(oldPlayOrder);
                // syncServicePlaylist carries the service's current index and state into the new
                // list when the service holds an equivalent one. The direct setPlaylist below then
                // repeats the hand-over when updateService allows it.
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIcons();
                // Only the loaded path saves here, because expandPlaylist already asks the manager
                // to save after expanding.
                activity.savePlaylist();
                
                if (updateService) {
                    activity.audioService.setPlaylist(
                            activity.playlist);
                    activity.audioService.refresh();
                }
                
                activity.updateSeekBar();
                // A paused track of this playlist resumes the blinking time label, as a Paused
                // state broadcast does.
                if (activity.audioService != null && 
                        activity.isPlaylistPlaying()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    activity.startTimeBlink();
                }
            }
        } else if ("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A list that could not be loaded is rebuilt from the resource arrays by expanding it.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                action)) {
            boolean updateService = true;
            if (activity.audioService == null
                    || activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                updateService = false;
            }
            RepeatMode oldRepeatMode = activity.getRepeatMode();
            PlayOrder oldPlayOrder = activity.getShuffleMode();
            
            Playlist newList = Audio63637_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                activity.playlist = newList;
                activity.playlist.setRepeatMode(oldRepeatMode);
                activity.playlist.setPlayOrder(oldPlayOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshList(activity.getListView());
                activity.updateModeIcons();
                
                if (updateService) {
                    activity.audioService.setPlaylist(
                            activity.playlist);
                    activity.audioService.refresh();
                }
            }
            
            // Runs even when the holder returned null, so the spinner does not outlive the
            // expansion.
            activity.hideRefreshProgress();
        } else if ("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.dorvitor.english.Audio63637.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = 
                intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                PlaylistStatus status = 
                    PlaylistStatus.valueOf(statusString);
                switch (status) {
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
