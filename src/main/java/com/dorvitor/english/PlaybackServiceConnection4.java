/*
 * Handles the playback service binding for Audio63627. On connect it stores the service, refreshes
 * the seek bar and starts the time blinker if playback is paused. It then reconciles playlists: an
 * empty service playlist receives the activity's, while a matching one replaces the activity's
 * copy and the adapter's. It ends by clearing bindRequested and redrawing the shuffle and repeat
 * indicators; on disconnect only serviceBound is cleared.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection4 implements ServiceConnection {
    final Audio63627 activity;

    PlaybackServiceConnection4(Audio63627 audio63627) {
        this.activity = audio63627;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.activity.serviceBound = true;
        this.activity.updateSeekBar();
        Audio63627.isStartupFlag();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            if (this.activity.timeBlinker != null) this.activity.timeBlinker.start();
        }
        if (!(this.activity.playlist == null || this.activity.audioService == null)) {
            Playlist playlist = this.activity.audioService.getPlaylist();
            // Both branches turn auto-resume off after refresh; a different, non-empty service
            // playlist is left untouched.
            if (playlist == null || playlist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(false);
            } else if (this.activity.playlist.isSamePlaylist(playlist)) {
                // The service's playlist object replaces the activity's so that both share one
                // instance, and the adapter is pointed at it too.
                this.activity.playlist = playlist;
                this.activity.audioService.refresh();
                this.activity.audioService.setAutoResume(false);
                Audio63627.isStartupFlag();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Audio63627.isStartupFlag();
            // The list adapter is rebuilt only while initialLoad is set, and clearing it stops
            // rebuilds on later connects.
            if (this.activity.initialLoad) {
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.initialLoad = false;
            }
        }
        this.activity.bindRequested = false;
        this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
        this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.activity.serviceBound = false;
    }
}
