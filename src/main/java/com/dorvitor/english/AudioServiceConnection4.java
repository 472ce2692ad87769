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
    
    /**
     * The binder is cast to ServiceBinder, so this works only for a service in the same process.
     */
    public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
        this.audio.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.audio.serviceConnected = true;
        this.audio.updateSeekBar();
        Audio63642.access$3900();
        if (this.audio.audioService.getState() == PlayerState.Paused) {
            Audio63642.access$6400(this.audio);
        }
        if (this.audio.playlist != null && this.audio.audioService != null) {
            final Playlist servicePlaylist = this.audio.audioService.getPlaylist();
            // A matching non-empty service playlist replaces the activity's own, so both share one
            // object. A non-empty playlist that doesn't match is left as it is, and the service
            // keeps it.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (this.audio.playlist.matches(servicePlaylist)) {
                    this.audio.playlist = servicePlaylist;
                    this.audio.audioService.refresh();
                    this.audio.audioService.setOwner(Audio63642.access$4600());
                    Audio63642.access$4600();
                    final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.audio.getListAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                this.audio.audioService.setPlaylist(this.audio.playlist);
                this.audio.audioService.refresh();
                this.audio.audioService.setOwner(Audio63642.access$4600());
            }
            Audio63642.access$4600();
            // Initial sync runs only when both the playlist and the service are present.
            if (this.audio.needsInitialSync) {
                Audio63642.access$7200(this.audio);
                Audio63642.access$7300(this.audio);
            }
        }
        Audio63642.access$6700(this.audio);
    }
    
    /**
     * Called only when the service ends unexpectedly, not on unbind. audioService is kept.
     */
    public final void onServiceDisconnected(final ComponentName componentName) {
        this.audio.serviceConnected = false;
    }
}
