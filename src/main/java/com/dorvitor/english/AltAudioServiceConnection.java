/*
 * Handles the audio service binding for Audio63472. On connect it stores the service, marks it
 * bound, refreshes the controls and restarts timeBlinker when the service is paused. It then
 * reconciles the two playlists and updates the shuffle and repeat indicators. On disconnect only
 * isServiceBound is cleared.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltAudioServiceConnection implements ServiceConnection {
	final Audio63472 activity;

	AltAudioServiceConnection(Audio63472 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is cast to ServiceBinder and its service to AudioService, so binding any
		// other kind of service here throws ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.isServiceBound = true;
		activity.refreshPlayerControls();


		// If we are resuming from pause, then begin updating from the progress interval again
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.timeBlinker.start();
		}

		// Run a sync
		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			// A null or empty service playlist is filled from the activity; a non-empty one that
			// isSamePlaylist rejects is left as it is.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			} else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
				// Adopting the service's instance leaves the activity, the service and the adapter
				// sharing one playlist object.
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}
			// updateList runs only while pendingInitialSync is set, and the flag is cleared right
			// after, so a later reconnect does not repeat it.
			if (activity.pendingInitialSync) {
				activity.updateList(activity.getListView());
				activity.pendingInitialSync = false;
			}
		}

		// Update the activity with the track loaded
		activity.updateShuffleIndicator(activity.getPlaylistMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.isServiceBound = false;
	}
}
