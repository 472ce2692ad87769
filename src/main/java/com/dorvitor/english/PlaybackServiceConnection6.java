/*
 * Hooks the activity up to the playback service when bound. It stores the service, refreshes the
 * playback UI and state, starts blinking if playback is paused, then reconciles playlists and
 * finally updates the indicators. An empty or absent service playlist receives the activity's
 * playlist; a service playlist equal to the activity's replaces the activity's reference and the
 * adapter's; any other service playlist is left as it is. Disconnect only clears the bound flag.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection6 implements ServiceConnection {

	PlaybackServiceConnection6 (Audio63632 audio63632) {
		activity = audio63632;
	}

	public void onServiceConnected (ComponentName className, IBinder iBinder) {

		// The binder must be a ServiceBinder holding an AudioService, or these casts fail.
		activity.audioService = (AudioService)((ServiceBinder)iBinder).getService();

		activity.serviceBound = true;

		activity.updatePlaybackUi();

		activity.syncPlaybackState();

		if (activity.audioService.getState() == PlayerState.Paused) {

			activity.startBlinking(activity);

		}

		// The audioService check is already true after the assignment above, so in practice only a
		// null activity playlist skips the reconcile.
		if (activity.playlist != null && activity.audioService != null) {

			Playlist servicePlaylist = activity.audioService.getPlaylist();

			// Example: a newly started service with no playlist gets the activity's playlist, is
			// refreshed and gets the auto-resume setting.
			if (servicePlaylist == null || servicePlaylist.size() == 0) {

				activity.audioService.setPlaylist(activity.playlist);

				activity.audioService.refresh();

				activity.audioService.setAutoResume(activity.isAutoResumeEnabled());

			} else if (activity.playlist.isSamePlaylist(servicePlaylist)) {

				// Activity and service now refer to one Playlist object, so changes through either
				// are seen by both.
				activity.playlist = servicePlaylist;

				activity.audioService.refresh();

				activity.audioService.setAutoResume(activity.isAutoResumeEnabled());

				activity.isAutoResumeEnabled();

				PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();

				if (adapter != null) {

					adapter.setPlaylist(servicePlaylist);

				}

			}

			activity.isAutoResumeEnabled();

			// The adapter update and finishInitialLoad run only while initialLoad is set, and only
			// when a playlist exists.
			if (activity.initialLoad) {

				activity.updateListAdapter();

				activity.finishInitialLoad(activity);

			}

		}

		activity.updateIndicators();

	}

	public void onServiceDisconnected (ComponentName arg0) {

		// Only the flag changes; audioService keeps its last reference.
		activity.serviceBound = false;

	}

	private final Audio63632 activity;

}
