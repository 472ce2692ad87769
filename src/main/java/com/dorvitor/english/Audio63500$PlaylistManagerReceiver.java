/*
 * Applies the playlist manager service's results to the Audio63500 activity. LOADED and EXPANDED
 * both take the manager's last playlist, stamp it with the saved repeat and shuffle settings, pass
 * it to the audio service through syncServicePlaylist, and refresh the list and mode icons. LOADED
 * also writes the playlist back to file. NOT_LOADED starts an expansion, whose EXPANDED broadcast
 * later comes back here. The refresh spinner started by expandPlaylist is hidden on EXPANDED and
 * on an ERROR whose status is ERROR_EXPANDING.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63500$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63500         activity;
    
    public Audio63500$PlaylistManagerReceiver(final Audio63500         activity) {
        super();
        
        this.activity = activity;
    }
    
    @Override
    public void onReceive(         
           final Context   context, 
           final Intent    intent) {
        final String    action = intent.getAction();
        // Each branch sets this before activity.playlist is replaced, so it records whether the
        // service followed the playlist being discarded.
        boolean         serviceMatchesOldPlaylist = false;
        
        if ("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // A service with no playlist also counts as matching, so it gets attached to the new
            // list below.
            serviceMatchesOldPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            
            final RepeatMode    repeatMode = activity.getRepeatModeSetting();
            final PlayOrder     shuffleMode = activity.getShuffleModeSetting();
            // A null playlist leaves activity.playlist, the list view and the service untouched.
            final Playlist      loadedList = Audio63500_PlaylistManager.getLastPlaylist();
            
            if (loadedList != null) {
                activity.playlist = loadedList;
                
                // The saved settings override whatever modes the loaded file carried, so the
                // screen and the preferences agree.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                // Runs before refreshList so that the service sees the new playlist when
                // refreshListAdapter checks initialLoad and may start track 0.
                Audio63500.syncServicePlaylist(activity, activity.playlist);

                Audio63500.refreshList(activity, activity.getListView());
                Audio63500.updateModeIcons(activity);
                
                // save the loaded playlist
                activity.savePlaylistFile();
                
                // syncServicePlaylist returns early for a service on an unrelated list. Here the
                // service is pointed at the new object and refreshed again whenever it was on the
                // old list or had none.
                if (serviceMatchesOldPlaylist) {
                    // connect the service object to the reloaded playlist
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();
                
                // A reloaded screen would otherwise show a paused track's time steadily; this
                // restarts the blinking for this playlist only.
                if (activity.audioService != null &&
                        activity.isPlayingThisPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    Audio63500.startBlinking(activity);
                }
            }
        } else if ("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no cached file was loaded, the playlist is rebuilt from the resource arrays,
            // and the result returns as PLAYLIST_EXPANDED.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            serviceMatchesOldPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null ||
                    activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            
            final RepeatMode    repeatMode = activity.getRepeatModeSetting();
            final PlayOrder     shuffleMode = activity.getShuffleModeSetting();
            // Same steps as the loaded case, except the result is not saved here, since
            // expandPlaylist already asks the manager to save after expanding.
            final Playlist      expandedList = Audio63500_PlaylistManager.getLastPlaylist();
            
            if (expandedList != null) {
                activity.playlist = expandedList;
                
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                Audio63500.syncServicePlaylist(activity, activity.playlist);

                Audio63500.refreshList(activity, activity.getListView());
                Audio63500.updateModeIcons(activity);
                
                if (serviceMatchesOldPlaylist) {
                    // connect the service object to the expanded playlist
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            
            // Runs even when no playlist arrived, so the spinner never outlives an expansion
            // broadcast.
            activity.hideRefreshSpinner();
        } else if ("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // no-op
        } else if ("com.dorvitor.english.Audio63500.PlaylistManager.broadcast.ERROR".equals(action)) {
            String      statusText = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            
            if (statusText != null) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus      status = PlaylistStatus.valueOf(statusText);
                
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshSpinner();
                        break;
                        
                    default:
                        break;
                }
            }
        }
    }
}
