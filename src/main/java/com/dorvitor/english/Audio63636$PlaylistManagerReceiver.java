/*
 * Reacts to the playlist manager service's broadcasts for this screen: it installs a loaded or
 * expanded playlist, asks for an expansion when nothing could be loaded, and hides the refresh
 * progress when an expansion ends. The playlist itself does not travel in the intent. The receiver
 * reads it from the manager's static current playlist, and the activity sets that same static
 * before starting the manager. After installing it, the receiver copies the user's shuffle and
 * repeat choices onto it, syncs it with the audio service and redraws the list and indicators.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63636$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63636 activity;

    public Audio63636$PlaylistManagerReceiver(final Audio63636 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        if("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before activity.playlist is replaced, so it asks whether the
            // service had no playlist or held the old one; only then is the service switched over
            // below.
            boolean playlistPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null  ||  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // The modes are read from preferences so that the incoming playlist takes the user's
            // current choices, overriding any it carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            // When the manager has no playlist to give, nothing on screen changes for a load.
            Playlist tmpPlaylist = Audio63636_PlaylistManager.getCurrentPlaylist();

            if(tmpPlaylist != null) {
                activity.playlist = tmpPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());
                // Only a load saves right away. The expansion path needs no save here, because
                // expandPlaylist asks the manager to save after expanding.
                activity.savePlaylist();

                if(playlistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // A paused player restarts the time blink, since no Paused state broadcast arrives
                // to start it after the playlist swap.
                activity.updateSeekBar();
                if(activity.audioService != null) {
                    if(activity.isPlayingPlaylist()) {
                        if(activity.audioService.getState() == PlayerState.Paused) {
                            if(activity.timeBlinker != null) {
                                activity.timeBlinker.start();
                            }
                        }
                    }
                }
            }
        }
        else if("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Nothing could be loaded, so the playlist is rebuilt from the resource arrays through
            // an expansion.
            activity.expandPlaylist();
        }
        else if("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // The steps match the load case above, except that nothing is saved and no blink is
            // restarted.
            boolean playlistPlaying = activity.audioService != null && (activity.audioService.getPlaylist() == null  ||  activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            Playlist tmpPlaylist = Audio63636_PlaylistManager.getCurrentPlaylist();

            if(tmpPlaylist != null) {
                activity.playlist = tmpPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshList(activity.getListView());
                activity.updateShuffleIcon(activity.getShuffleMode());
                activity.updateRepeatIcon(activity.getRepeatMode());

                if(playlistPlaying) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The progress is hidden whether or not the manager returned a playlist.
            activity.hideRefreshProgress();
        }
        else if("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        else if("com.dorvitor.english.Audio63636.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");

            if(status != null) {
                // The status extra must name a PlaylistStatus constant or valueOf throws. Only a
                // failed expansion needs the refresh progress hidden.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                switch(playlistStatus) {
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
