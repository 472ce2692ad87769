/*
 * Links an Audio63628 activity to the playback service and reconciles their playlists when the
 * connection comes up. Connecting stores the service, refreshes the playback UI and restarts the
 * progress ticker for a paused player. It then either adopts the service's matching non-empty
 * playlist or hands the activity's playlist to the service. Disconnecting only clears
 * serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection3 implements ServiceConnection {
    final Audio63628 activity;

    AudioServiceConnection3(Audio63628 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioService = (AudioService)((ServiceBinder)binder).getService();
        this.activity.serviceConnected = true;
        this.activity.updatePlaybackUi();
        Audio63628.isEnabledFlag();
        // Only a Paused player restarts the ticker here; other states leave it alone.
        if(this.activity.audioService.getState() == PlayerState.Paused) {
            Audio63628.startProgressTicker(this.activity);
        }

        if(this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // When the service already holds a non-empty playlist, the service wins. If it
            // is the same playlist, the activity and its adapter switch to the service's instance.
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
                // A non-empty service playlist that is not the same one is left as it is on both
                // sides, and auto-resume keeps its value.
                if(this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                    this.activity.playlist = servicePlaylist;
                    this.activity.audioService.refresh();
                    AudioService service = this.activity.audioService;
                    service.setAutoResume(false);
                    Audio63628.isEnabledFlag();
                    PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // A null or empty service playlist is replaced by the activity's own, which is
                // then refreshed with auto-resume switched off, as in the matching branch.
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                AudioService service = this.activity.audioService;
                service.setAutoResume(false);
            }

            Audio63628.isEnabledFlag();
            // showPlaylist and clearInitialLoad run only while initialLoad is set.
            if(this.activity.initialLoad) {
                Audio63628.showPlaylist(this.activity, this.activity.getListView());
                Audio63628.clearInitialLoad(this.activity);
            }
        }

        // Cleared on every connect, even when the activity has no playlist and the reconciliation
        // was skipped.
        this.activity.bindRequested = false;
        Audio63628.updateIndicators(this.activity);
    }

    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }
}
