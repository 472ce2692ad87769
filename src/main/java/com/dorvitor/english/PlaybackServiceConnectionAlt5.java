/*
 * Connects Audio63489 to the playback service. It stores the service, refreshes the progress UI
 * and lets the activity restore its paused state. It reconciles playlists: an empty service adopts
 * the activity's playlist, and a matching non-empty one replaces the activity's.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionAlt5 implements ServiceConnection {

    PlaybackServiceConnectionAlt5(Audio63489 audio63489) {
        super();
        activity = audio63489;
    }

    @Override
  public final void onServiceConnected(ComponentName name, IBinder service) {
        activity.audioService = (AudioService)((ServiceBinder)service).getService();
        activity.serviceBound = true;
        activity.updateProgressUi();
        if (activity.audioService.getState() == PlayerState.Paused) {
            Audio63489.restorePausedState(activity);
        }
        if (activity.playlist != null && activity.audioService != null) {
            Playlist svcplaylist = activity.audioService.getPlaylist();
            if (svcplaylist == null || svcplaylist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
            } else if (activity.playlist.isSamePlaylist(svcplaylist)) {
                activity.playlist = svcplaylist;
                activity.audioService.refresh();
                activity.audioService.setAutoResume(false);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(svcplaylist);
                }
            }
            // firstLoad is not reset here, so showPlaylist runs on every connection while the flag
            // stays true.
            if (activity.firstLoad) {
                activity.showPlaylist();
            }
        }
        // Called after the playlist block, whether or not that block ran.
        Audio63489.onPlaybackConnected(activity);
    }

    @Override
	public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag is cleared; audioService keeps its reference.
        activity.serviceBound = false;
    }

    final Audio63489 activity;
}
