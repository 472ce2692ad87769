/*
 * Reacts to broadcasts from the playlist manager service by adopting the manager's current
 * playlist into the activity and passing it on to the playback service. The loaded and expanded
 * cases both copy the saved repeat mode and play order onto the new playlist, hand it to the
 * service, rebuild the list and redraw the shuffle and repeat icons; only the loaded case also
 * saves the playlist and refreshes the seek bar. A failed load starts an expansion, while the
 * expanded and expansion-error cases hide the refresh progress. It works on the activity's fields
 * directly and lives between the activity's onStart and onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63625$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63625 activity;

    public Audio63625$PlaylistManagerReceiver(Audio63625 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced: true when the service has no playlist
            // or holds the same playlist as the old one. It later decides whether the service gets
            // the new list outright.
            boolean alreadyPlayingChannel = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            // Read from the activity's saved preferences and copied onto the new playlist below,
            // so the saved modes override whatever the manager's playlist holds.
            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder order = activity.getPlaylistMode();

            // A null playlist skips every update in this branch.
            Playlist playlist = Audio63625_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlayOrder(order);

                // Apply new playlist to the AudioService
                activity.updateServicePlaylist(activity.playlist);

                // Refresh the Activity's list adapter
                activity.refreshList(activity.getListView());

                // Update the shuffle and repeat indicators
                activity.updateShuffleIndicator(activity.
                        getPlaylistMode());

                activity.updateRepeatIndicator(activity.
                        getRepeatMode());

                // Starts the manager's SAVE action with the playlist just adopted.
                activity.savePlaylist();

                // When the earlier check held, the service is given the new playlist directly,
                // even if updateServicePlaylist left it unchanged.
                if (alreadyPlayingChannel) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                activity.updateSeekBar();

                // updateSeekBar does not start timeBlinker, so a paused track needs it started
                // here.
                if (activity.audioService != null && activity.isPlayingPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.timeBlinker != null) {
                        activity.timeBlinker.start();
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Expand the playlist from scratch
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same check as in the loaded case, made before activity.playlist changes.
            boolean alreadyPlayingChannel = (activity.audioService != null &&
                    (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeat = activity.getRepeatMode();
            PlayOrder order = activity.getPlaylistMode();

            Playlist playlist = Audio63625_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeat);
                activity.playlist.setPlayOrder(order);

                // Apply new playlist to the AudioService
                activity.updateServicePlaylist(activity.playlist);

                // Refresh the activity's list adapter
                activity.refreshList(activity.getListView());

                // Update the shuffle and repeat indicators
                activity.updateShuffleIndicator(activity.
                        getPlaylistMode());

                activity.updateRepeatIndicator(activity.
                        getRepeatMode());

                // Unlike the loaded case, the expanded playlist is not saved here.
                if (alreadyPlayingChannel) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Runs whether or not a playlist was available, so the refresh spinner goes away after
            // every expansion broadcast.
            activity.hideExpandingProgress();
        } else if ("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.dorvitor.english.Audio63625.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws on a status name that is not a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect.
                PlaylistStatus status = PlaylistStatus.
                        valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideExpandingProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
