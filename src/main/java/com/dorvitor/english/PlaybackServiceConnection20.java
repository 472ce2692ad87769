/*
 * Handles binding to the playback service. On connect it stores the service, raises
 * serviceConnected, syncs the seek bar and starts the progress ticker if playback is paused. It
 * then reconciles the activity's playlist with the service's and refreshes the shuffle and repeat
 * indicators. On disconnect only serviceConnected is lowered.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection20 implements ServiceConnection {
	final Audio63481 activity;

	PlaybackServiceConnection20(Audio63481 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName paramComponentName,
			IBinder paramIBinder) {
		// The cast assumes the binder is a ServiceBinder whose service is an AudioService; any
		// other binder throws ClassCastException here.
		this.activity.audioService = ((AudioService) ((ServiceBinder) paramIBinder).getService());
		this.activity.serviceConnected = true;
		this.activity.updateSeekBar();
		// A service that is already paused starts the blinking right after connecting.
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.progressTicker.start();
		Playlist localPlaylist;
		PlaylistAdapter localPlaylistAdapter;
		if ((activity.playlist != null)
				&& (activity.audioService != null)) {
			localPlaylist = activity.audioService.getPlaylist();
			// If the service has no playlist, or an empty one, it takes the activity's playlist,
			// refreshes, and has auto-resume turned off.
			if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				AudioService localAudioService = activity.audioService;
				localAudioService
						.setAutoResume(false);
			} else if (activity.playlist.isSamePlaylist(localPlaylist)) {
				activity.playlist = localPlaylist;
				activity.audioService.refresh();
				AudioService localAudioService = activity.audioService;
				localAudioService
						.setAutoResume(false);
				localPlaylistAdapter = (PlaylistAdapter) activity
						.getListAdapter();
				if (localPlaylistAdapter != null)
					localPlaylistAdapter.setPlaylist(localPlaylist);
			}
			// The list refresh runs before the flag is cleared, only when a playlist sync was requested.
			if (activity.needsPlaylistSync) {
				activity.refreshListAdapter(activity.getListView());
				activity.needsPlaylistSync = false;
			}
		}
		// The indicators are refreshed even when the activity has no playlist, since this call
		// sits outside the playlist check.
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName paramComponentName) {
		// The audioService reference is kept after disconnect; only the flag shows that it is no
		// longer usable.
		activity.serviceConnected = false;
	}
}
