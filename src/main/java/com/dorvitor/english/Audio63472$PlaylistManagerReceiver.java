/*
 * Applies the results of Audio63472_PlaylistManager to the owning screen. For LOADED and EXPANDED,
 * it takes the playlist from the manager's static getLoadedPlaylist slot and reapplies the stored
 * shuffle and repeat modes. It then hands the playlist to the service and redraws the list and
 * indicators. NOT_LOADED calls expandPlaylist, which starts an expansion whose EXPANDED or ERROR
 * reply comes back here. This forms the chain load, then not loaded, then expand, then expanded.
 * Only the ERROR_EXPANDING status has an effect: it stops the refresh spinner that expandPlaylist
 * started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63472$PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Screen whose playlist, indicators and service link this receiver updates. Fixed at
     * construction.
     */
    final Audio63472 activity;

    public Audio63472$PlaylistManagerReceiver(Audio63472 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The check runs against activity.playlist before it is replaced. The service gets the
            // new object only when it has no playlist or already holds this one, so a service
            // playing another screen's list is left alone.
            boolean playing = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    playing = true;
                }
            }
            // Modes are read from the shared preferences first, so the stored user choice
            // overrides whatever modes the loaded playlist carries.
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlayOrder orderMode = activity.getPlaylistMode();
            Playlist newPlaylist = Audio63472_PlaylistManager.getLoadedPlaylist();
            // A null slot skips every step, including the refresh of controls and the blinker.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(orderMode);

                // Runs before the list is rebuilt, so the new playlist's current index and player
                // state already match the service when the rows draw.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only the LOADED path saves here. The EXPANDED path relies on the
                // SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
                activity.savePlaylist();
                // playing is set only inside the null check above, so audioService is non-null
                // here.
                if (playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.refreshPlayerControls();

                // The Paused broadcast may have arrived before the reload, so the blinker is
                // restarted here to keep the paused time flashing on the new controls.
                if (activity.audioService != null && activity.isPlayingPlaylist()) {
                    if (activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as PLAYLIST_LOADED, without savePlaylist and without refreshing controls
            // or the blinker.
            boolean playing = false;
            if (activity.audioService != null) {
                if (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
                    playing = true;
                }
            }
            final RepeatMode repeatMode = activity.getRepeatMode();
            final PlayOrder orderMode = activity.getPlaylistMode();
            Playlist expandedPlaylist = Audio63472_PlaylistManager.getLoadedPlaylist();
            if (expandedPlaylist != null) {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(orderMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateList(activity.getListView());
                activity.updateShuffleIndicator(activity.getPlaylistMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                if (playing) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }

            // Runs even when the slot is empty, so the spinner started by expandPlaylist stops in
            // either case.
            activity.hideProgress();
        } else if ("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved.
        } else if ("com.dorvitor.english.Audio63472.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String statusText = intent
                    .getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusText != null) {
                // The STATUS extra must be a PlaylistStatus constant name; valueOf throws on other
                // text. A missing extra skips the switch.
                PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
