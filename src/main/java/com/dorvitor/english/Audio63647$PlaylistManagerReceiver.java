/*
 * Handles the playlist manager's broadcasts for the audio screen. A loaded or expanded playlist is
 * read from the manager's static holder and given the repeat and shuffle modes stored in
 * preferences. It is then synced into the service and shown in a rebuilt list. A load that fails
 * starts an expansion from the resources, and an expansion error ends the refresh spinner. The
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63647$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63647 activity;
    
    public Audio63647$PlaylistManagerReceiver(Audio63647 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before the activity's playlist is replaced: the service is told about the
            // new list only when it is bound and either has no playlist or holds the same playlist
            // as the old one; a service busy with another playlist keeps it.
            boolean syncPlaylist = true;
            if (activity.audioService == null ||
                    activity.audioService.getPlaylist() != null &&
                    !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                syncPlaylist = false;
            }
            // The modes come from preferences, so the loaded playlist takes the user's current
            // repeat and shuffle choices.
            RepeatMode mode = activity.getRepeatMode();
            PlayOrder shuffle = activity.getShuffleMode();
            Playlist newPlaylist =
                Audio63647_PlaylistManager.getCurrentPlaylist();
            // A null result changes nothing, and the old playlist and list stay in place.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlayOrder(shuffle);
                // sync playlist (activity -> service)
                activity.syncServicePlaylist(activity.playlist);
                // refreshListAdapter also restores the saved scroll position and, on a first
                // start, may start track 0.
                activity.refreshListAdapter(activity.getListView());
                activity.updateModeIcons();
                // The loaded list is written back through the manager's SAVE action.
                activity.savePlaylist();

                // tell the service a new playlist is available
                if (syncPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // Shows a paused state on this playlist by blinking the time as soon as the list
                // is loaded.
                if (activity.audioService != null && activity.isPlayingPlaylist() &&
                        activity.audioService.getState() == PlayerState.Paused) {
                    activity.startBlinking();
                }
            }
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the playlist from the track resources, which
            // ends in PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same sync rule as for a loaded playlist, but an expanded playlist is not saved here
            // and the seek bar is not touched.
            boolean syncPlaylist = true;
            if (activity.audioService == null ||
                    activity.audioService.getPlaylist() != null &&
                    !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                syncPlaylist = false;
            }
            RepeatMode mode = activity.getRepeatMode();
            PlayOrder shuffle = activity.getShuffleMode();
            Playlist newPlaylist =
                Audio63647_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                // refresh the list adapter ...
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlayOrder(shuffle);
                // sync playlist (activity -> service)
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateModeIcons();
                // tell the service a new playlist is available
                if (syncPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when the holder returned no playlist, so a refresh never
            // leaves it running.
            activity.hideRefreshProgress();
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // nothing to do
        } else if ("com.dorvitor.english.Audio63647.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra(
                    "com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // The STATUS extra must be a PlaylistStatus constant name or valueOf throws; only
                // ERROR_EXPANDING has an effect, hiding the spinner that expandPlaylist showed.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
