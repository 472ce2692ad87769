/*
 * Hooks an Audio63633 activity up to the playback service once bound. It stores the service,
 * refreshes the playback UI, starts the time blinker if playback is paused, and reconciles
 * playlists: an empty or absent service playlist takes the activity's one, and an equal one
 * replaces the activity's and the adapter's reference. Auto-resume is set to false in both of
 * those cases. It then clears the binding flag and refreshes shuffle and repeat indicators from
 * the current modes.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnectionAlt implements ServiceConnection {

	PlaybackServiceConnectionAlt (Audio63633 audio63633) {
		activity = audio63633;
	}

	public void onServiceConnected (ComponentName className, IBinder iBinder) {

		activity.audioService = (AudioService)((ServiceBinder)iBinder).getService();

		activity.serviceConnected = true;

		activity.updatePlaybackUi();

		Audio63633.isFirstLaunch();

		if (activity.audioService.getState() == PlayerState.Paused) {

			// Blinking starts only if a blinker exists.
			if (activity.timeBlinker != null) activity.timeBlinker.start();

		}

		// audioService was just assigned, so this mainly guards against a null activity playlist.
		if (activity.playlist != null && activity.audioService != null) {

			Playlist servicePlaylist = activity.audioService.getPlaylist();

			if (servicePlaylist == null || servicePlaylist.size() == 0) {

				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);

			} else if (activity.playlist.isSamePlaylist(servicePlaylist)) {

				// The activity adopts the service's Playlist instance, so both refer to the same
				// object.
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);

				Audio63633.isFirstLaunch();

				PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

				if (adapter != null) {

					adapter.setPlaylist(servicePlaylist);

				}

			}

			Audio63633.isFirstLaunch();

			// initialSync is cleared after the first refresh, so later connections skip the list
			// refresh.
			if (activity.initialSync) {

				activity.refreshListAdapter(activity.getListView());

				activity.initialSync = false;

			}

		}

		// Cleared on every connect, whether or not a playlist was reconciled.
		activity.serviceBinding = false;

		activity.updateShuffleIndicator(activity.getPlaylistMode());

		activity.updateRepeatIndicator(activity.getRepeatMode());

	}

	public void onServiceDisconnected (ComponentName arg0) {

		// Only the connected flag is reset; audioService keeps its last reference.
		activity.serviceConnected = false;

	}

	private final Audio63633 activity;

}
