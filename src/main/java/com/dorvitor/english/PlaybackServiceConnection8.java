package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

// Used to manage the binding between this activity and the playback service
final class PlaybackServiceConnection8 implements ServiceConnection {
    // References
    final Audio63659 audio;   // Audio activity reference

    PlaybackServiceConnection8(Audio63659 activity) {
        audio = activity;
    }

    /**
     * Stores the service and updates the seek bar before the playlists are reconciled.
     * The shuffle and repeat indicators are updated last, whether or not there is a playlist.
     */
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

        // Bind the service
        audio.audioService = (AudioService)((ServiceBinder)service).getService();
        audio.serviceBound = true;

        // Start the seek update thread if playback is occurring and update the display
        audio.updateSeekBar();


        // Determine the service state
        if (audio.audioService.getState() == PlayerState.Paused) {
            // When playback is paused, the current time blinks.
            audio.timeBlinker.start();
        }

        // Check if this is a playlist
        if (audio.playlist != null && audio.audioService != null) {
            // Playlist, get the service playlist
            Playlist servicePlaylist = audio.audioService.getPlaylist();

            // Check if the service has a saved playlist
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // Send this playlist to the service
                audio.audioService.setPlaylist(audio.playlist);

                // A service with a null or empty playlist takes this activity's playlist. The
                // service state is refreshed and the playlist saved after the swap.
                audio.audioService.refresh();

                // Save the current playlist
                audio.audioService.setAutoResume(false);

            } else if (audio.playlist.isSamePlaylist(servicePlaylist)) {
                // Service playlist differs, use it
                audio.playlist = servicePlaylist;

                // When the service holds this same playlist, its object wins. The activity field and
                // the adapter both switch to it. A different playlist leaves both untouched.
                audio.audioService.refresh();

                // Save the current playlist
                audio.audioService.setAutoResume(false);


                // Update the ListView
                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();

                // A null adapter is skipped.
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }


            // Check if a sync is pending
            if (audio.needsSync) {
                // A pending sync refreshes the list adapter and then clears needsSync. This happens
                // only when the activity has a playlist.
                audio.refreshListAdapter(audio.getListView());
                audio.needsSync = false;
            }
        }

        // Update the shuffle and repeat indicators now that the connection is set
        audio.updateShuffleIndicator(audio.getPlaylistMode()); audio.updateRepeatIndicator(audio.getRepeatMode());

    }

    /**
     * Only serviceBound is cleared here; the audioService field is left as is.
     */
    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Unbind the service
        audio.serviceBound = false;
    }
}
