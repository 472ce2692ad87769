/*
 * On bind, Audio63669 stores the service, sets serviceBound, refreshes the seek bar and starts the
 * ticker when the service is paused. A non-empty service playlist that isSamePlaylist matches
 * replaces the activity's list and is handed to the adapter. A null or empty service playlist is
 * filled from the activity's list instead. Either way the service is refreshed with auto-resume
 * off. Unbinding only clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio63669 to the playback service and reconciles the activity's playlist with the
 * service's.
 */
final class PlayerServiceConnection12 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.startTicker();
        }
if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist that does not match is left untouched on both sides.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }
            // needsPlaylistSync is consumed here: the adapter is rebuilt once and the flag is
            // cleared, so later reconnects skip the rebuild.
            if (!(activity.needsPlaylistSync)) {
            	// nothing to do
            } else {
            	activity.refreshListAdapter(activity.getListView());
                activity.needsPlaylistSync = false;
            }
        }

        activity.refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }

    PlayerServiceConnection12(Audio63669 activity) {
        this.activity = activity;
    }

    final Audio63669 activity;
}
