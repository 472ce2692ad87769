/*
 * Connects Audio63625 to the playback service and brings the screen in line with it. The seek bar
 * is refreshed, the time blinker starts if playback is paused, and the playlists are reconciled
 * before the shuffle and repeat indicators are redrawn. Auto-resume is always turned off here.
 * Disconnect only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class PlaybackServiceConnection3 implements ServiceConnection {

    private final Audio63625 audio;

    PlaybackServiceConnection3(Audio63625 a) {
        audio = a;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        audio.serviceBound = true;

        audio.updateSeekBar();
        Audio63625.isFirstRun();

        if (audio.audioService.getState() == PlayerState.Paused) {
            if (audio.timeBlinker != null) audio.timeBlinker.start();
        }

        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // A non-empty, matching service playlist wins and its object replaces the activity's;
            // a non-empty different one is left untouched; a null or empty one is given the
            // activity's playlist.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    audio.playlist = servicePlaylist;
                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(false);
                    Audio63625.isFirstRun();
                    PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
            } else {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);
            }
            Audio63625.isFirstRun();
            // A pending auto-play refreshes the list once and clears the flag, so later reconnects
            // skip it.
            if (audio.autoPlayPending) {
                audio.refreshList(audio.getListView());
                audio.autoPlayPending = false;
            }
        }

        // Cleared on every connect, whatever the playlist outcome.
        audio.bindRequested = false;
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }
}
