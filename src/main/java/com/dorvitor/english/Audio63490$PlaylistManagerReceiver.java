/*
 * Applies the playlist manager service's results to the activity. On a finished load or expansion,
 * it takes the manager's current playlist, reapplies the stored repeat mode and play order, merges
 * it with the audio service, and rebinds the list and indicators. A load also saves the playlist
 * file and refreshes the seek bar, while an expansion hides the refresh progress. A "not loaded"
 * result starts an expansion, and an expansion error hides the progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63490$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63490 activity;

    public Audio63490$PlaylistManagerReceiver(Audio63490 audio63490) {
        activity = audio63490;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed before activity.playlist is replaced, so it compares the service
            // with the old list. It is true when the service is bound and holds either no playlist
            // or the same one. In that case the new list is pushed to the service below.
            boolean serviceLoaded = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist()
                            .isSamePlaylist(activity.playlist));
            // The modes are read before the swap. getRepeatMode and getPlayOrder prefer the saved
            // preferences, so the loaded file cannot override the user's last choice.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlayOrder();
            Playlist playlist = Audio63490_PlaylistManager.getCurrentPlaylist();
            // If the manager has no current playlist, the load result is ignored and the old list
            // stays bound.
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.mergePlaylist(activity.playlist);
                activity.bindPlaylist(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlayOrder());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Writes the merged list back through the manager. The manager's PLAYLIST_SAVED
                // reply needs no handling.
                activity.savePlaylistFile();

                if (serviceLoaded) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                // Blinking is restarted here because a Paused broadcast may have arrived while
                // this receiver was not registered.
                activity.refreshSeekBar();
                if (activity.audioService != null) {
                    boolean playlistHasService = activity.isPlayingPlaylist();
                    if (playlistHasService) {
                        if (activity.audioService.getState() == PlayerState.Paused) {
                            activity.startBlinking();
                        }
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no stored playlist file, the list is built from resources. The manager then
            // answers with PLAYLIST_EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same merge as the load branch, but without saving the file or refreshing the seek
            // bar. The SAVE_AFTER_EXPANDING extra set by expandPlaylist asks the manager to do the
            // save.
            boolean serviceLoaded = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null) || activity.audioService.getPlaylist()
                            .isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlayOrder();
            Playlist playlist = Audio63490_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.mergePlaylist(activity.playlist);
                activity.bindPlaylist(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlayOrder());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (serviceLoaded) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs even when no playlist came back, so the spinner never stays on after an
            // expansion finishes.
            activity.hideRefreshProgress();
        } else if ("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do here
        } else if ("com.dorvitor.english.Audio63490.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusTxt = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusTxt != null) {
                PlaylistStatus status;
                try {
                    // An unknown status name ends the handler quietly. Of the known statuses, only
                    // ERROR_EXPANDING changes the UI.
                    status = PlaylistStatus.valueOf(statusTxt);
                } catch (IllegalArgumentException e) {
                    return;
                }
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
