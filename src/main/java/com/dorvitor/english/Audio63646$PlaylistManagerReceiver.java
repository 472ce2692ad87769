/*
 * Applies the playlist manager's results to the owning Audio63646 screen. After PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED it takes the playlist published by
 * Audio63646_PlaylistManager.getCurrentPlaylist and puts the repeat and order modes saved in
 * preferences on it. It then syncs that playlist into the audio service and refreshes the list and
 * mode icons; PLAYLIST_NOT_LOADED starts an expansion instead. Whether the service's playlist is
 * replaced outright is decided before activity.playlist is overwritten, so that check compares the
 * service against the previous playlist.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63646$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Screen that every branch reads and modifies; set once by the constructor.
     */
    final Audio63646 activity;

    public Audio63646$PlaylistManagerReceiver(Audio63646 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service has no playlist or holds one matching the screen's old
            // playlist. A service on another playlist keeps its own, because syncServicePlaylist
            // also declines to touch it.
            boolean playSelectedTrack = activity.audioService != null
                && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes are read from preferences each time, so a loaded playlist takes the modes last
            // chosen on this screen.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaybackOrder();
            // Shared slot that expandPlaylist and savePlaylist also write; null here means there
            // is nothing to show and the broadcast changes nothing.
            Playlist pl = Audio63646_PlaylistManager.getCurrentPlaylist();

            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // Keeps the service's current track selected in the new playlist when both hold
                // the same tracks, and copies the service's player state onto it.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaybackOrder());
                activity.updateRepeatIcon(activity.getRepeatMode());

                // Writes the playlist back with the modes just applied. The expand branch below
                // skips this because expandPlaylist asks the manager to save after expanding.
                activity.savePlaylist();

                if (playSelectedTrack) {
                    // Hand the new playlist to the audio service.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();

                // Blink the time while the player is paused.
                if (activity.audioService != null && activity.isServicePlayingPlaylist()
                    && activity.audioService.getState() == PlayerState.Paused) {
                    // Resumes the blinking elapsed time when the service is paused on this
                    // screen's playlist, so the paused look survives the playlist swap.
                    if (activity.timeBlinker != null) {
                        activity.timeBlinker.start();
                    }
                }
            }
        }
        else if ("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Build the playlist again.
            activity.expandPlaylist();
        }
        else if ("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Computed before activity.playlist changes, as in the loaded branch above.
            boolean playSelectedTrack = activity.audioService != null
                && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getPlaybackOrder();
            Playlist pl = Audio63646_PlaylistManager.getCurrentPlaylist();

            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIcon(activity.getPlaybackOrder());
                activity.updateRepeatIcon(activity.getRepeatMode());

                if (playSelectedTrack) {
                    // Hand the new playlist to the audio service.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // The refresh spinner stops even when no playlist was published, so an expansion
            // without a result does not leave it running.
            activity.hideRefreshProgress();
        }
        else if ("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        else if ("com.dorvitor.english.Audio63646.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusCode = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusCode != null) {
                // valueOf throws for a status name outside PlaylistStatus. Only ERROR_EXPANDING is
                // acted on, by stopping the refresh spinner that expandPlaylist started.
                PlaylistStatus status = PlaylistStatus.valueOf(statusCode);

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
