/*
 * Connects the Audio63665 screen to the playback service and brings the screen in line with it. On
 * connect it stores the service, refreshes the seek bar and starts the time blink when playback is
 * paused. It then either adopts the service's playlist when it is the same one, or hands the
 * screen's playlist to a service that has none. A pending initial list load runs once, and the
 * indicators are updated last; disconnect only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection11 implements ServiceConnection {

    final Audio63665 audio;

    PlaybackServiceConnection11(final Audio63665 audio) {
        this.audio = audio;
    }

    public final void onServiceConnected(final ComponentName name, final IBinder service) {
        final ServiceBinder binder = (ServiceBinder) service;

        audio.audioService = (AudioService) binder.getService();
        audio.serviceBound = true;

        audio.updateSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio63665.startBlinking(audio);
        }

        if (audio.playlist != null && audio.audioService != null) {
            final Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                // When the service holds a different non-empty playlist, nothing is changed and
                // the screen keeps its own playlist.
                if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the service playlist
                    audio.playlist = servicePlaylist;
                    audio.audioService.refresh();
                    audio.audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            else {
                // The service playlist is empty
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);
            }


            // needsInitialLoad is cleared after the refresh, so the list is loaded only on the
            // first connect that has a playlist.
            if (audio.needsInitialLoad) {
                Audio63665.refreshList(audio, audio.getListView());
                Audio63665.clearInitialLoad(audio);
            }
        }

        Audio63665.updateIndicators(audio);
    }

    public final void onServiceDisconnected(final ComponentName name) {
        audio.serviceBound = false;
    }
}
