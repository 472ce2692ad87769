/*
 * Connects Audio63642 to the playback service. On connect it stores the service, marks it bound,
 * updates the controls and starts blinking when playback is paused. It then reconciles playlists:
 * a matching non-empty service playlist replaces the activity's own, and an empty or absent one is
 * replaced by the activity's. The first connection also fills the list, and the indicators update
 * last. On disconnect only serviceBound is cleared, and audioService keeps its old reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection4 implements ServiceConnection
{
    final Audio63642 audio;
    
    AudioServiceConnection4(final Audio63642 audio) {
        this.audio = audio;
    }
    
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.audio.serviceBound = true;
        this.audio.updateControls();
        Audio63642.isLoggingEnabled();
        // A paused player starts the blink of the current-time view.
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            this.audio.startBlink();
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            final Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // If the service holds a different non-empty playlist, neither side is changed.
                if (this.audio.playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own instance means the activity and the service share
                    // one playlist object.
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.refresh();
                    this.audio.audioService.setAutoResume(Audio63642.isAutoResumeEnabled());
                    Audio63642.isAutoResumeEnabled();
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                // The service had no playlist or an empty one, so it takes the activity's.
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setAutoResume(Audio63642.isAutoResumeEnabled());
            }
            Audio63642.isAutoResumeEnabled();
            // firstLoad makes updateList run only on the first connection, not on rebinds.
            if (this.audio.firstLoad) {
                this.audio.updateList(this.audio.getListView());
                this.audio.firstLoad = false;
            }
        }
        this.audio.updateIndicators();
    }
    
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.audio.serviceBound = false;
    }
}
