/*
 * When the playback service binds, Audio63670 stores it, sets serviceConnected, updates the seek
 * bar and starts its blinker if the service is paused. A non-empty service playlist that
 * isSamePlaylist matches replaces the activity's own list and is pushed to the adapter. A null or
 * empty service playlist is loaded with the activity's list instead. In both cases the service is
 * refreshed with auto-resume turned off. Unbinding only clears serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects Audio63670 to the playback service and reconciles the activity's playlist with the
 * service's.
 */
final class AltPlayerServiceConnection3 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceConnected = true;
        activity.updateSeekBar();
        if (activity.audioService.getState() == PlayerState.Paused) {
            activity.blinker.start();
        }
if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist that does not match is left alone, so the activity and
            // the service keep different lists.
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
            // The adapter is rebuilt only while needsInitialSync is set.
            if (!(activity.needsInitialSync)) {
            	// nothing to do
            } else {
            	activity.updateListAdapter();
            }
        }

        // Called even when the activity has no playlist, so the indicators follow the new service
        // state.
        activity.updateIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceConnected = false;
    }

    AltPlayerServiceConnection3(Audio63670 activity) {
        this.activity = activity;
    }

    final Audio63670 activity;
}
