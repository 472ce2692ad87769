/*
 * Handles the playlist manager's results for the activity. A loaded or expanded list replaces the
 * activity's playlist, takes the repeat and shuffle modes from preferences, is handed to the audio
 * service and is drawn in the list view. A failed load starts an expansion from the resource
 * arrays instead. Expansion results and expansion errors both end the progress spinner that
 * expandPlaylist showed, and PLAYLIST_SAVED, although registered, matches no branch.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63477$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63477 activity;

    public Audio63477$PlaylistManagerReceiver(Audio63477 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before activity.playlist is replaced, so it compares the service's
            // list with the previous one. A service with no playlist counts as equal, and with no
            // service it stays false.
            boolean equalPlaylists = false;
            if (activity.audioService != null) {
                Playlist listFromService = activity.audioService.getPlaylist();
                if (listFromService != null) {
                    equalPlaylists = listFromService.isSamePlaylist(activity.playlist);
                } else {
                    equalPlaylists = true;
                }
            }
            RepeatMode repeatModeFromPrefs = activity.getRepeatMode();
            PlayOrder playOrderFromPrefs = activity.getPlaylistMode();
            // The list is read through the manager's static getCurrentPlaylist. A null result
            // returns at once, before the seek bar or the ticker are touched.
            Playlist updatedList = Audio63477_PlaylistManager.getCurrentPlaylist();
            if (updatedList != null) {
                activity.playlist = updatedList;
                activity.playlist.setRepeatMode(repeatModeFromPrefs);
                activity.playlist.setPlayOrder(playOrderFromPrefs);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // savePlaylist starts the manager's SAVE action with the same file name, so the
                // stored copy carries the modes applied just above.
                activity.savePlaylist();
            } else {
                return;
            }
            // The new list is handed over again whenever the service held the previous list or
            // none, because syncServicePlaylist returns without handing it over when it judges the
            // lists different.
            if (equalPlaylists) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
            }
            activity.updateSeekBar();
            // This restarts the time blinker when the service is paused on this playlist, the same
            // state in which the audio receiver starts it.
            if (activity.audioService != null
                    && activity.isPlayingPlaylist()
                    && activity.audioService.getState() == PlayerState.Paused) {
                activity.startProgressTicker();
            }
        } else if ("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean equalPlaylists = false;
            if (activity.audioService != null) {
                Playlist listFromService = activity.audioService.getPlaylist();
                if (listFromService != null) {
                    equalPlaylists = listFromService.isSamePlaylist(activity.playlist);
                } else {
                    equalPlaylists = true;
                }
            }
            RepeatMode repeatModeFromPrefs = activity.getRepeatMode();
            PlayOrder playOrderFromPrefs = activity.getPlaylistMode();
            Playlist updatedList = Audio63477_PlaylistManager.getCurrentPlaylist();
            if (updatedList != null) {
                activity.playlist = updatedList;
                activity.playlist.setRepeatMode(repeatModeFromPrefs);
                activity.playlist.setPlayOrder(playOrderFromPrefs);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateModeIndicators();
                // Unlike the loaded branch, this branch calls no savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                if (equalPlaylists) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // This runs whether or not a list came back, so the spinner always ends after an
            // expansion result.
            activity.hideProgressIndicator();
        } else if ("com.dorvitor.english.Audio63477.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                // spinner, and any other status, or a missing one, changes nothing.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
