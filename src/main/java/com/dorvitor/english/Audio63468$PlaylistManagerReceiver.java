/*
 * Applies the playlist manager's broadcasts to Audio63468. A loaded or expanded playlist replaces
 * the activity's own, takes the user's stored shuffle and repeat modes, is synced into the audio
 * service and shown in the list. A failed load starts an expansion, and an expansion result or
 * expansion error hides the refresh spinner. The new playlist is read from the manager's static
 * current playlist, not from the intent. Other actions fall through with no effect.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63468$PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63468 activity;

    public Audio63468$PlaylistManagerReceiver(final Audio63468 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the field is replaced: true when the service holds no playlist or
            // one matching the old playlist, which means the service should follow the new one.
            final boolean playing = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            // Modes come from preferences, so the loaded playlist takes the user's current
            // settings rather than the ones it was stored with.
            final RepeatMode mode = activity.getRepeatMode();
            final PlayOrder playlistMode = activity.getShuffleMode();
            final Playlist newPlaylist = Audio63468_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlayOrder(playlistMode);
                // Syncing first copies the service's current index and state into the new
                // playlist, so the adapter then draws it with the right current track.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Save a copy of the playlist
                activity.savePlaylist();

                // Only the loaded branch saves a copy; expansion requests already ask the manager
                // to save after expanding.
                if (playing) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
                // Update playback controls
                activity.refreshPlaybackControls();
                // A paused service gets its blinker restarted here, since refreshing the controls
                // does not start it.
                if (activity.audioService != null && activity.isPlaylistPlaying()) {
                    if (activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                    }
                }
            }

        } else if ("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no stored playlist to load, the playlist is rebuilt from resources through the
            // manager's EXPAND action, which reports back as PLAYLIST_EXPANDED.
            activity.expandPlaylist();

        } else if ("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean playing = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                    || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));
            final RepeatMode mode = activity.getRepeatMode();
            final PlayOrder playlistMode = activity.getShuffleMode();
            final Playlist newPlaylist = Audio63468_PlaylistManager.getCurrentPlaylist();

            // A null playlist skips the swap, but the spinner below is hidden anyway.
            if (newPlaylist != null) {
                activity.playlist = newPlaylist;
                activity.playlist.setRepeatMode(mode);
                activity.playlist.setPlayOrder(playlistMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (playing) {
                    activity.audioService
                            .setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // Stop showing spinner
            activity.hideRefreshSpinner();

        } else if ("com.dorvitor.english.Audio63468.PlaylistManager.broadcast.ERROR".equals(action)) {
            // A missing STATUS extra skips the switch, and an unknown status name makes valueOf
            // throw. Only ERROR_EXPANDING is acted on.
            final String stat = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (stat != null) {
                final PlaylistStatus status = PlaylistStatus.valueOf(stat);
                switch (status) {
                    case ERROR_EXPANDING:
                        // Stop showing spinner
                        activity.hideRefreshSpinner();
                        break;
                }
            }
        }
    }
}
