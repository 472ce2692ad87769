package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies Audio63621_PlaylistManager's results to the screen: a loaded or expanded playlist
 * replaces the current one, a playlist not loaded is expanded from the resource arrays, and an
 * expanding error stops the refresh progress.
 */
public class Audio63621$PlaylistManagerReceiver extends BroadcastReceiver {

    private static final String BROADCAST = "com.dorvitor.english.Audio63621.PlaylistManager.broadcast.";

    final Audio63621 activity;

    public Audio63621$PlaylistManagerReceiver(Audio63621 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((BROADCAST + "PLAYLIST_LOADED").equals(action) || (BROADCAST + "PLAYLIST_EXPANDED").equals(action)) {
            Playlist playlist = Audio63621_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.applyPlaylist(playlist);
                activity.updateSeekBar();
            }
            activity.hideRefreshProgress();
        } else if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(action)) {
            activity.expandPlaylist();
        } else if ((BROADCAST + "ERROR").equals(action) && PlaylistStatus.ERROR_EXPANDING.name().equals(
                intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS"))) {
            activity.hideRefreshProgress();
        }
    }

}
