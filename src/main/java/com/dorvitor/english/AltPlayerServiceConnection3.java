package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connects AudioPlayerAlt to the playback service and reconciles the activity's playlist with the
 * service's.
 */
final class AltPlayerServiceConnection3 implements ServiceConnection {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.updateSeekBar();
        AudioPlayerAlt.refreshStatus();
        if (activity.audioService.getState() == PlayerState.Paused) {
            AudioPlayerAlt.syncPlaybackState(activity);
        }
// Runs only when the activity already holds a playlist.
if ((activity.playlist != null) && (activity.audioService != null)) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A non-empty service playlist from the same source replaces the activity's copy and
            // the adapter's, so both share one instance. A different source is left alone.
            if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                if (activity.playlist.hasSameSource(servicePlaylist)) {
                    activity.playlist = servicePlaylist;
                    activity.audioService.refresh();
                    activity.audioService.setSelection(AudioPlayerAlt.getSelectedIndex());
                    AudioPlayerAlt.getSelectedIndex();
                    PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                // An empty or missing service playlist is replaced with the activity's own.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setSelection(AudioPlayerAlt.getSelectedIndex());
            }
            AudioPlayerAlt.getSelectedIndex();
            // A pending sync is applied once and then cleared.
            if (!(activity.needsPlaylistSync)) {
            	// nothing to do
            } else {
            	AudioPlayerAlt.applyPendingSync(activity);
                AudioPlayerAlt.clearPendingSync(activity);
            }
        }

        AudioPlayerAlt.finishServiceBind(activity);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Only the bound flag changes; audioService keeps the old reference.
        activity.serviceBound = false;
    }

    AltPlayerServiceConnection3(AudioPlayerAlt activity) {
        this.activity = activity;
    }

    final AudioPlayerAlt activity;
}
