package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Audio63499_PlaylistManager broadcasts: a loaded or expanded playlist is shown (and
 * handed to the service when it plays this one), a playlist not loaded is expanded, and an error
 * ends the refresh progress.
 */
public class Audio63499$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio63499 activity;

    public Audio63499$PlaylistManagerReceiver(Audio63499 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED")) {
            Playlist playlist = Audio63499_PlaylistManager.getLastPlaylist();
            if (playlist != null) {
                playlist.setRepeatMode(activity.getRestoredLoopMode());
                playlist.setPlayOrder(activity.loadPlayOrder());
                activity.playlist = playlist;
                activity.syncServicePlaylist();
                activity.showPlaylist();
                activity.refreshPlaybackControls();
            }
            activity.hideRefreshing();
        } else if (action.endsWith(".PLAYLIST_NOT_LOADED")) {
            activity.expandPlaylistFile();
        } else if (action.endsWith(".ERROR")) {
            activity.hideRefreshing();
        }
    }
}
