package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63631 to AudioService and reconciles playlists. The service list wins when it is the
 * same list; otherwise the activity list is handed to the service.
 */
final class PlaybackServiceConnection22 implements ServiceConnection {
	private final Audio63631 activity;

	PlaybackServiceConnection22(Audio63631 audiobrowse) {
		this.activity = audiobrowse;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {
		// A binder that is not a ServiceBinder throws ClassCastException here.
		activity.audioService = (AudioService) ((ServiceBinder) binder)
				.getService();
		activity.serviceBound = true;

		// Update seek bar
		activity.updateSeekBar();
		Audio63631.isFirstRun();

		// A paused player makes the current time blink.
		if (activity.audioService.getState() == PlayerState.Paused) {
			if (activity.timeBlinker != null) activity.timeBlinker.start();
		}

		// Check for a playlist previously loaded by the service.
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist svcPlaylist = activity.audioService
					.getPlaylist();
			// A null or empty service playlist counts as none, so the activity list is pushed. A
			// nonempty, different list is left alone on both sides.
			if (svcPlaylist != null && svcPlaylist.size() != 0) {
				if (activity.playlist.isSamePlaylist(svcPlaylist)) {
					// Service is playing the same list as the activity,
					// so use the service copy of the playlist.
					activity.playlist = svcPlaylist;

					activity.audioService.refresh();
					activity.audioService.setAutoResume(false);
					Audio63631.isFirstRun();

					PlaylistAdapter adapter = (PlaylistAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
			} else {
				// Send the playlist that was loaded by activity.
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			}

			Audio63631.isFirstRun();
			// Sync runs only after the playlists are reconciled, and only while initialLoad is
			// set.
			if (activity.initialLoad) {
				// Sync the playlist played by the service with the visible list
				activity.updateListAdapter(activity.getListView());
				activity.initialLoad = false;
			}
		}

		activity.bindRequested = false;
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		activity.serviceBound = false;
	}
}
