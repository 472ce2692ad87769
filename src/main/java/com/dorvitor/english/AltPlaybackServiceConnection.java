/*
 * Connects an Audio63452 screen to the playback service. On connect it stores the service, sets
 * serviceConnected, updates the seek bar and starts the time blinker if playback is paused. It
 * then reconciles the screen's playlist with the service's and updates the shuffle and repeat
 * icons. On disconnect only the flag is cleared, so audioService keeps its last value.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlaybackServiceConnection implements ServiceConnection {

    final Audio63452 audio;

    AltPlaybackServiceConnection(final Audio63452 a) { audio = a; }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
    {
        audio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
        audio.serviceConnected = true;

        audio.updateSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.timeBlinker.start();
        }

        // audioService was assigned just above, so this null check only matters if getService
        // returned null.
        if ((audio.playlist != null) && (audio.audioService != null)) {
            Playlist current = audio.audioService.getPlaylist();

            // A missing or empty service playlist is replaced by the screen's. When both are the
            // same playlist, the screen adopts the service's instance and the adapter is pointed
            // at it, so both share one object. A different non-empty playlist in the service is
            // left alone. In the two handled cases the service is refreshed and auto-resume is
            // turned off.
            if ((current == null) || (current.size() == 0)) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);

            } else if (audio.playlist.isSamePlaylist(current)) {
                audio.playlist = current;
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);

                // Refresh UI with the service's playlist:
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(current);
                }
            }


            // needsInitialSync makes the list adapter refresh once, on a connection where the
            // screen has a playlist, and is then cleared.
            if (audio.needsInitialSync) {
                audio.refreshListAdapter(audio.getListView());
                audio.needsInitialSync = false;
            }
        }

        audio.updateShuffleIcon(audio.getPlaylistMode()); audio.updateRepeatIcon(audio.getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        audio.serviceConnected = false;
    }

}
