/*
 * Binds Audio63488 to the playback service. On connect it stores the service, refreshes the
 * controls and starts the time blinker when playback is paused. It then reconciles the playlists
 * of the activity and the service, rebuilds the list once after a fresh start, and refreshes the
 * shuffle and repeat indicators. Disconnect only clears serviceConnected and leaves audioService
 * holding its last reference.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection24 implements ServiceConnection {

    PlaybackServiceConnection24(Audio63488 audio63488) {
        super();
        activity = audio63488;
    }

    @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.updatePlaybackControls();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.timeBlinker.start();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            // An empty service takes this activity's playlist. A non-empty copy of this one replaces
            // the activity's, so the service's playlist wins.
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else if (activity.playlist.isSamePlaylist(playlist)) {
                // The adapter is pointed at the same object, so the list and the service share one
                // playlist instance.
                activity.playlist = playlist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The flag is cleared right after, so this rebuild happens only on the first
            // connection after it was set.
            if (activity.isFreshStart) {
                activity.updateListAdapter(activity.getListView());
                activity.isFreshStart = false;
            }
        }
        // These run whether or not the playlist block above ran.
        activity.updateShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
	
    @Override
  public final void onServiceDisconnected(ComponentName name) {
        activity.serviceConnected = false;
    }

    final Audio63488 activity;
}
