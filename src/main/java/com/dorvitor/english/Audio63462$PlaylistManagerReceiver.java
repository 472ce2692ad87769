/*
 * Handles the playlist manager service's broadcasts for the activity. A loaded or expanded
 * playlist replaces activity.playlist, takes over the repeat and shuffle modes stored in
 * preferences, is synced with the audio service and is redrawn. A failed load starts an expansion
 * from resources. An expansion error hides the refresh spinner. The activity registers this
 * receiver in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63462$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63462 activity;

    public Audio63462$PlaylistManagerReceiver(Audio63462 activityv) {
        activity = activityv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        PlaylistStatus status;
        String statusString;

        if ("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced. It is true when a service exists and
            // either holds no playlist or holds one that matches the old activity playlist. Only
            // then is the new list pushed to the service below; a service playing a different
            // playlist gives false and is left alone.
            boolean audioServicePlaylistActive = !((activity.audioService == null)//
                    || (activity.audioService.getPlaylist() != null) && !activity.audioService.getPlaylist()
                            .isSamePlaylist(activity.playlist));

            // Both modes are read from preferences before the swap and copied onto the loaded
            // list, so modes stored in the file are overwritten by the user's current choice.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio63462_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;

                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                // syncServicePlaylist may move the service's current index onto the loaded list
                // and copy the player state before handing the list to the service.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Only the LOADED branch saves here. expandPlaylist sends SAVE_AFTER_EXPANDING
                // with the EXPAND request instead.
                activity.savePlaylist();

                if (audioServicePlaylistActive) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }

                activity.updateSeekBar();

                // After a reload while paused, the time blinker is restarted for the new list
                // without waiting for a state broadcast.
                if (activity.audioService != null && activity.hasPlaylistActive()
                        && activity.audioService.getState() == PlayerState.Paused) {
                    if (activity.timeBlinker != null) {
                        activity.timeBlinker.start();
                    }
                }
            }

        } else if ("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // expandPlaylist starts the manager's EXPAND action with the resource ids and shows
            // the refresh spinner.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            boolean audioServicePlaylistActive = !((activity.audioService == null)//
                    || (activity.audioService.getPlaylist() != null) && !activity.audioService.getPlaylist()
                            .isSamePlaylist(activity.playlist));

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio63462_PlaylistManager.getPlaylist();
            if (loadedPlaylist != null) {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);

                activity.updateListView(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (audioServicePlaylistActive) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when getPlaylist() returned null.
            activity.hideRefreshProgress();
        } else if (!"com.dorvitor.english.Audio63462.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.dorvitor.english.Audio63462.PlaylistManager.broadcast.ERROR".equals(action)) {
            statusString = intent
                    .getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // valueOf throws for a status name that is not in PlaylistStatus. Only
                // ERROR_EXPANDING has any effect: it hides the spinner.
                status = PlaylistStatus.valueOf(statusString);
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
