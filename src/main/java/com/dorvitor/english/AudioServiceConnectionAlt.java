package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the screen to the playback service and reconciles the two playlists.
 */
final class AudioServiceConnectionAlt implements ServiceConnection {
    private final Audio63501 audio;

    AudioServiceConnectionAlt(Audio63501 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioService, or the casts throw
        // ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();
        Audio63501.refreshPlaybackUi();
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio63501.syncPausedState(audio);
        }
        // A missing or empty service playlist takes the screen's list. A differing non-empty one
        // replaces the screen's, so the service's list wins when both hold tracks.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.reloadQueue();
                audio.audioService.setPlaybackSetting(Audio63501.readPlaybackSetting());
            } else if (audio.playlist.differsFrom(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.reloadQueue();
                audio.audioService.setPlaybackSetting(Audio63501.readPlaybackSetting());
                Audio63501.readPlaybackSetting();
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio63501.readPlaybackSetting();
            // Views are restored only on the first load.
            if (audio.initialLoad) {
                Audio63501.restorePlaylistView(audio);
                Audio63501.restorePlaybackView(audio);
            }
        }
        Audio63501.finishServiceSetup(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; audioService keeps its last reference.
        audio.serviceConnected = false;
    }
}
