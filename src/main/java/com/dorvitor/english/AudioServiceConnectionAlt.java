/*
 * Attaches an Audio63501 screen to its AudioService when the binding completes. It stores the
 * service and marks it connected, refreshes the seek bar, and starts timeBlinker if playback is
 * paused. It then reconciles the screen's playlist with the service's and refreshes the list
 * adapter on the first load. Last, it clears serviceBinding and updates the shuffle and repeat
 * indicators from the current modes. On disconnect only serviceConnected is cleared, and the
 * service reference stays set.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnectionAlt implements ServiceConnection {
    private final Audio63501 audio;

    AudioServiceConnectionAlt(Audio63501 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast expects a ServiceBinder whose service is an AudioService, and any other binder
        // throws ClassCastException.
        audio.audioService = (AudioService) ((ServiceBinder) service).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();
        Audio63501.isInfoDialogAllowed();
        if (audio.audioService.getState() == PlayerState.Paused) {
            // With no timeBlinker, a paused service connects without any blinking.
            if (audio.timeBlinker != null) audio.timeBlinker.start();
        }
        // A missing or empty service playlist takes the screen's list. A non-empty one that is the
        // same playlist replaces the screen's, so both share the service's instance.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);
            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.refresh();
                audio.audioService.setAutoResume(false);
                Audio63501.isInfoDialogAllowed();
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            Audio63501.isInfoDialogAllowed();
            // initialLoad limits the adapter refresh to the first connection that finds a screen
            // playlist.
            if (audio.initialLoad) {
                audio.refreshListAdapter(audio.getListView());
                audio.initialLoad = false;
            }
        }
        audio.serviceBinding = false;
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.serviceConnected = false;
    }
}
