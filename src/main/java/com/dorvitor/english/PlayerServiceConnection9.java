/*
 * On connect, stores the player service on the activity, refreshes the seek bar, and starts the
 * time blink if playback is paused. It then reconciles playlists: an empty service receives the
 * activity's playlist, while a service already holding the same playlist has its instance adopted
 * by the activity and the list adapter. A pending sync flag then triggers a one-time list adapter
 * update, and the indicators are refreshed last. Disconnect only clears the bound flag.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Connection to {@link AudioService}; syncs the activity's playlist with the service once bound. */
final class PlayerServiceConnection9 implements ServiceConnection {
    final Audio63658 activity;

    PlayerServiceConnection9(Audio63658 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.audioServiceBound = true;
        this.activity.updateSeekBar();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            this.activity.startTimeBlink();
        }

        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist servicePlaylist = this.activity.audioService.getPlaylist();
            // A service holding a different, non-empty playlist is left alone, and the activity
            // keeps its own list.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.refresh();
                AudioService audioService = this.activity.audioService;
                audioService.setAutoResume(false);
            } else if (this.activity.playlist.isSamePlaylist(servicePlaylist)) {
                // Adopt the playlist the service already holds
                this.activity.playlist = servicePlaylist;
                this.activity.audioService.refresh();
                AudioService audioService = this.activity.audioService;
                audioService.setAutoResume(false);
                // The adapter is pointed at the same Playlist instance the service works on, so
                // the list shows the service's copy.
                PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }


            // The flag is cleared only after the update, and only when a playlist exists, so a
            // connection made before the activity has a playlist leaves the sync pending.
            if (this.activity.needsPlayerSync) {
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.needsPlayerSync = false;
            }
        }

        this.activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        this.activity.audioServiceBound = false;
    }
}
