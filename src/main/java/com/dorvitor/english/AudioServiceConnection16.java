/*
 * Handles the audio service binding for Audio63471. On connect it stores the service, marks it
 * bound, refreshes the controls and calls showPausedState when the service is paused. It then
 * syncs the playlists and updates the indicators. Disconnect clears only isServiceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection16 implements ServiceConnection {
	final Audio63471 activity;

	AudioServiceConnection16(Audio63471 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.isServiceBound = true;
		activity.refreshPlayerControls();


		// A paused service makes the current time blink
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.showPausedState();
		}

		// Run a sync
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// An empty or null service playlist takes the activity's; a non-empty one that
			// isSamePlaylist rejects stays untouched on both sides.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			} else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
				// After this, the activity, the service and the adapter all hold one shared
				// playlist object.
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// showPlaylist runs only when pendingInitialSync is set.
			if (activity.pendingInitialSync) {
				activity.showPlaylist();
			}
		}

		// Update the activity with the track loaded
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.isServiceBound = false;
	}
}
