/*
 * Applies the playlist-manager service's results to the audio screen. On LOADED or EXPANDED it
 * takes the playlist the manager holds statically, puts the stored repeat and shuffle modes on it,
 * and installs it in the activity, the list adapter and the indicators. It then passes the
 * playlist to the playback service if the service was on the screen's old playlist or had none.
 * LOADED also saves it and refreshes the seek bar. NOT_LOADED asks for an expansion instead, and
 * an ERROR with status ERROR_EXPANDING hides the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63651$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63651 activity;

    public Audio63651$PlaylistManagerReceiver (Audio63651 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Audio63651 activity = this.activity;
        if ("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced, because afterwards the comparison
            // would be made against the new list. A bound service with no playlist counts as a
            // match, and an unbound one does not.
            boolean isPlayingPlaylist = activity.audioService == null ? false :
                    activity.audioService.getPlaylist() == null ?
                    true :
                    activity.audioService.getPlaylist()
                            .isSamePlaylist(
                            activity.playlist);
            // The modes come from the activity's preferences, so they replace whatever modes the
            // loaded playlist carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio63651_PlaylistManager.getPlaylist();
            // A null result from the manager leaves the current playlist and every view as they
            // were.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Saved again here after loading. The expand path does not save, because
                // expandPlaylist already asks the manager to save after expanding.
                activity.savePlaylist();
                if (isPlayingPlaylist) {
                    // isPlayingPlaylist was only true with a bound service, so audioService is not
                    // null here.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();
                // Restores the blinking time when the service is paused on the newly installed
                // list.
                if (activity.audioService != null && activity.isPlayingPlaylist()) {
                    if (activity.audioService.getState() == PlayerState.Paused) {
                        activity.startBlinking();
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // When no saved playlist could be loaded, the playlist is expanded from the resource
            // arrays, and the spinner then waits for EXPANDED or ERROR.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean isPlayingPlaylist = activity.audioService == null ? false :
                    activity.audioService.getPlaylist() == null ?
                    true :
                    activity.audioService.getPlaylist()
                            .isSamePlaylist(
                            activity.playlist);
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist newPlaylist = Audio63651_PlaylistManager.getPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                activity.applyPlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (isPlayingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Hidden even when the manager returned no playlist, so the spinner never outlives the
            // expansion.
            activity.hideRefreshProgress();
        } else if (!"com.dorvitor.english.Audio63651.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)
                && "com.dorvitor.english.Audio63651.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
            // PLAYLIST_SAVED needs no action. For ERROR, valueOf throws if STATUS names no
            // PlaylistStatus constant, and only ERROR_EXPANDING has an effect.
            String statusName = intent
                    .getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
