package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Audio63459_PlaylistManager broadcasts: a loaded or expanded playlist is shown (and
 * handed to the service when it plays this one), a playlist not loaded is expanded, and an error
 * ends the refresh progress.
 */
public class Audio63459$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63459 activity;

    public Audio63459$PlaylistManagerReceiver(Audio63459 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
            Playlist playlist = Audio63459_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                playlist.setRepeatMode(activity.loadRepeatMode());
                playlist.setPlayOrder(activity.getPlaylistMode());
                activity.playlist = playlist;
                activity.syncServicePlaylist();
                activity.showPlaylist();
                activity.updateSeekBar();
            }
            activity.hideRefreshing();
        } else if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
            activity.expandPlaylist();
        } else if (action.endsWith(".ERROR")) {
            activity.hideRefreshing();
        }
    }
}
