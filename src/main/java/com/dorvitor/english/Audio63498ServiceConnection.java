package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63498ServiceConnection implements ServiceConnection {

    final Audio63498 activity;

    Audio63498ServiceConnection(final Audio63498 activity) {
        this.activity = activity;
    }

    /**
     * The binder is cast without a check, so this works only with a ServiceBinder whose service is
     * an AudioService.
     */
    @Override
    public final void onServiceConnected(final ComponentName className,
                                         final IBinder service) {
        activity.audioService =
                (AudioService) ((ServiceBinder) service).getService();

        // Mark that the audio service is now connected.
        activity.serviceConnected = true;

        // Refresh the seek bar and buttons as soon as the audio service is connected.
        activity.refreshPlaybackControls();

        Audio63498.isEnabledFlag();

        // A paused player makes the current time blink.
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio63498.startBlinking(activity);
        }

        if (activity.playlist != null && activity.audioService != null) {
            final Playlist servicePlaylist =
                    activity.audioService.getPlaylist();

            // A service with a non-empty playlist keeps it. The activity adopts it only if it is
            // the same playlist, and otherwise leaves both unchanged. A missing or empty service
            // playlist is replaced by the activity's.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {

                // Take over the service's instance of our playlist.
                if (activity.playlist.isSamePlaylist(servicePlaylist)) {

                    activity.playlist = servicePlaylist;

                    activity.audioService.refresh();
                    activity.audioService.setAutoResume(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) activity
                            .getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }

                }
            } else {

                // No playlist in the service; load ours.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            }

            // The list refresh, with its one-time auto-play check, runs only on the first load,
            // after the service playlist is settled.
            if (activity.firstLoad) {
                Audio63498.refreshList(activity, activity.getListView());
                Audio63498.clearFirstLoad(activity);
            }
        }

        // The bind has completed, so onStart may bind again after the next onStop.
        activity.bindRequested = false;
        Audio63498.refreshModeIndicators(activity);
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        activity.serviceConnected = false;
    }

}
