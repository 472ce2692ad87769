package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects AudioPlayer to the playback service and reconciles the activity's playlist with the
 * service's.
 */
final class PlayerServiceConnection12 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        AudioPlayer.refreshStatus();
        if (activity.audioService.getState() == PlayerState.Paused) {
            AudioPlayer.syncPlaybackState(activity);
        }
// Runs only when the activity already has a playlist.
if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist from the same source replaces the activity's copy, so
            // both share one instance and the adapter is switched to it. A list from another
            // source is left alone.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (activity.playlist.hasSameSource(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setSelection(AudioPlayer.getSelectedIndex());
                    AudioPlayer.getSelectedIndex();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // An empty or missing service playlist is replaced by the activity's playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setSelection(AudioPlayer.getSelectedIndex());
            }
            AudioPlayer.getSelectedIndex();
            // A sync left pending before the bind is applied once, then cleared.
            if (!(activity.needsPlaylistSync)) {
            	// nothing to do
            } else {
            	AudioPlayer.applyPendingSync(activity);
                AudioPlayer.clearPendingSync(activity);
            }
        }

        AudioPlayer.finishServiceBind(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag is cleared; audioService still holds the old reference.
        activity.serviceBound = false;
    }

    PlayerServiceConnection12(AudioPlayer activity) {
        this.activity = activity;
    }

    final AudioPlayer activity;
}
