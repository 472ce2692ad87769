/*
 * Connects an Audio63662 screen to the playback service. On connect it stores the service, sets
 * serviceBound, updates the seek bar, starts the time blink when paused and reconciles the
 * screen's playlist with the service's. It then refreshes the indicators. On disconnect only
 * serviceBound drops, and audioService keeps its last value.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection10 implements ServiceConnection {

    final Audio63662 audio;

    PlaybackServiceConnection10(final Audio63662 a) { audio = a; }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder serviceBinder)
    {
        audio.audioService = (AudioService) ((ServiceBinder) serviceBinder).getService();
        audio.serviceBound = true;

        audio.updateSeekBar();

        if (audio.audioService.getState() == PlayerState.Paused) {
            audio.startTimeBlink();
        }

        if ((audio.playlist != null) && (audio.audioService != null)) {
            Playlist current = audio.audioService.getPlaylist();

            // An empty or missing service playlist takes the screen's. When both are the same
            // playlist, the screen switches to the service's instance and the adapter shows it.
            // Any other playlist is left as is. Both handled branches refresh the service and
            // disable auto-resume.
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


            // firstLoad limits the list adapter update to the first connection that finds a screen
            // playlist.
            if (audio.firstLoad) {
                audio.updateListAdapter(audio.getListView());
                audio.firstLoad = false;
            }
        }

        audio.refreshIndicators();
    }

    @Override
    public void onServiceDisconnected(final ComponentName name)
    {
        audio.serviceBound = false;
    }

}
