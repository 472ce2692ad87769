/*
 * Connects the Audio63676 activity to the playback service and reconciles the two playlists. On
 * connect it stores the service, updates the seek bar, and starts the blink if playback is paused.
 * It then either gives an empty service the activity's playlist or, when both hold the same
 * playlist, adopts the service's instance in the activity and the adapter. A pending
 * needsPlaylistSync request rebinds the list once, and the mode indicators are refreshed last.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection for AudioService binding in Audio63676.
 * Captures activity reference.
 */
final class PlaybackServiceConnection12 implements ServiceConnection {
    final Audio63676 activity;
    
    PlaybackServiceConnection12(Audio63676 act) {
        activity = act;
    }
    
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService =
                (AudioService) ((ServiceBinder) service).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        // Paused playback found on connect starts the time blink. Other states skip it.
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTimeBlink();
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the activity's, then refreshed
            // with autoresume switched off.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else {
                // When the service already holds the same playlist, its instance replaces the
                // activity's, so the activity, adapter and service share one object; a different
                // playlist in the service is left in place.
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            }
            // The flag is cleared after rebinding, so the list adapter is rebuilt only on the
            // first connect that finds it set.
            if (activity.needsPlaylistSync) {
                activity.bindListAdapter(activity.getListView());
                activity.needsPlaylistSync = false;
            }
        }
        activity.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // audioService keeps its last reference here, so checks of audioService != null still pass
        // after disconnect; only serviceConnected changes.
        activity.serviceConnected = false;
    }
}
