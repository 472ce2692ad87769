/*
 * Wires the bound player service into the activity: it stores the service, refreshes the seek bar
 * and controls, and starts the time blink if playback is paused. It then reconciles the activity's
 * playlist with the service's one. An empty service gets the activity's list; a service holding
 * the same playlist hands its own copy back, so activity, service and list adapter share one
 * object. A different playlist in the service is left as it is. finishServiceConnect runs last,
 * after the playlist has been settled.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlayerServiceConnection implements ServiceConnection {
    final Audio63636 activity;

    AltPlayerServiceConnection(Audio63636 activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // Grab service object
        ServiceBinder binder = (ServiceBinder)service;
        activity.audioService = (AudioService)binder.getService();
        activity.serviceBound = true;

        activity.updateSeekBar();
        Audio63636.refreshControls();

        // A paused service gets the current time blinking as soon as the activity connects.
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio63636.startBlinking(activity);
        }

        // Update playlist
        if (activity.playlist != null && activity.audioService != null) {
            Playlist serviceList = activity.audioService.getPlaylist();
            if (serviceList == null || serviceList.size() == 0) {
                // No existing playlist, load the current one
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(Audio63636.isAutoResumeEnabled());
            } else {
                // Take over the service's playlist when it has the same source
                if (activity.playlist.isSamePlaylist(serviceList)) {
                    activity.playlist = serviceList;
                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(Audio63636.isAutoResumeEnabled());
                    Audio63636.isAutoResumeEnabled();

                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
            }

            Audio63636.isAutoResumeEnabled();

            // Restore saved state
            if (activity.needsInitialLoad) {
                activity.refreshList(activity.getListView());
                activity.needsInitialLoad = false;
            }
        }

        Audio63636.finishServiceConnect(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.serviceBound = false;
    }
}
