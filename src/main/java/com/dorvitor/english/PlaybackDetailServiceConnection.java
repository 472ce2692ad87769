/*
 * Connects Audio63626 to the playback service. On connect it stores the service and refreshes the
 * seek bar and playback views. It then reconciles playlists: an empty service takes the activity's
 * playlist, a matching one replaces the activity's copy so both share the service's object, and a
 * different one is left alone. Disconnect only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class PlaybackDetailServiceConnection implements ServiceConnection {

    private final Audio63626 audio;

    PlaybackDetailServiceConnection(Audio63626 audio2) { this.audio = audio2; }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder must be a ServiceBinder; any other binder makes this cast throw.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();
        Audio63626.refreshPlaybackViews();
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio63626.updatePausedViews(audio);
        }
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // A null or zero-size service playlist counts as empty, so a freshly started service
            // receives this activity's list.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio63626.isAutoResumeEnabled());
            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.refresh();
                audio.audioService.setAutoResume(Audio63626.isAutoResumeEnabled());
                Audio63626.isAutoResumeEnabled();
                // The adapter can be null before the list is set up, so it is only pointed at the
                // shared playlist when present.
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio63626.isAutoResumeEnabled();
            // On a fresh start the list is shown once, and autoPlayPending is then cleared.
            if (audio.autoPlayPending) {
                audio.updateListAdapter();
                Audio63626.clearAutoPlayPending(audio);
            }
        }
        audio.updateIndicators();
    }

    public void onServiceDisconnected(ComponentName name) {
        audio.serviceBound = false;
    }
}
