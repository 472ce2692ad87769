/*
 * Reacts to results from the playlist manager service. A loaded or expanded playlist replaces the
 * activity's playlist, takes the stored repeat and shuffle modes, is synced to the audio service
 * and shown in the list. A playlist that could not be loaded triggers an expansion, and an
 * expansion error only hides the progress indicator. The playlist itself is read from
 * Audio63476_PlaylistManager's static current playlist, not from the broadcast intent.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63476$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63476 activity;

    public Audio63476$PlaylistManagerReceiver(Audio63476 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if ("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
            // Decided before activity.playlist is replaced. Example: a service whose playlist
            // matches the old one gives true, a service with no playlist yet also gives true, and
            // no bound service gives false.
            boolean isPlayingPlaylist;
            AudioService playerService = activity.playerService;
            if (playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null) {
                    isPlayingPlaylist = servicePlaylist.isSamePlaylist(activity.playlist);
                } else {
                    isPlayingPlaylist = true;
                }
            } else {
                isPlayingPlaylist = false;
            }

            // The modes come from shared preferences through the activity, so choices made before
            // the load survive replacing the playlist object.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            Playlist playlist = Audio63476_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                // The rest of this branch only runs when the manager actually published a
                // playlist; a null current playlist leaves the activity as it was.
                activity.playlist = playlist;

                activity.playlist.setRepeatMode(repeatMode);

                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshAdapter(activity.getListView());

                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Only the loaded branch writes the playlist back. expandPlaylist already asks the
                // manager to save after expanding, so the expanded branch does not.
                activity.savePlaylist();

                // A true flag implies playerService was non-null above, so this dereference has a
                // bound service. The new playlist object is handed over and the service refreshed.
                if (isPlayingPlaylist) {
                    activity.playerService.setPlaylist(activity.playlist);

                    activity.playerService.refresh();
                }

                activity.updateSeekBar();

                // updateSeekBar only posts updates while playing, so a service paused on this
                // playlist needs the blinker restarted here.
                if (activity.playerService != null &&
                        activity.isPlayingPlaylist()) {
                    if (activity.playerService
                            .getState() == PlayerState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                    }
                }
            }
        } else if ("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // When no stored playlist could be loaded, it is rebuilt from the resource arrays by
            // an expansion request.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean isPlayingPlaylist;
            AudioService playerService = activity.playerService;
            if (playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null) {
                    isPlayingPlaylist = servicePlaylist.isSamePlaylist(activity.playlist);
                } else {
                    isPlayingPlaylist = true;
                }
            } else {
                isPlayingPlaylist = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();

            Playlist playlist = Audio63476_PlaylistManager.getCurrentPlaylist();

            if (playlist != null) {
                activity.playlist = playlist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                activity.syncServicePlaylist(activity.playlist);

                activity.refreshAdapter(activity.getListView());

                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (isPlayingPlaylist) {
                    activity.playerService.setPlaylist(activity.playlist);

                    activity.playerService.refresh();
                }
            }

            // The indicator started by expandPlaylist is hidden even when the manager published no
            // playlist.
            activity.hideProgressIndicator();
        } else if ("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

        } else if ("com.dorvitor.english.Audio63476.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // The STATUS extra must be the exact name of a PlaylistStatus constant; only
                // ERROR_EXPANDING has an effect, hiding the indicator shown during expansion.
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
