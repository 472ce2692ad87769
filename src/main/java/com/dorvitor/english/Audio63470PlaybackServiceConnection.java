package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63470 to AudioService. A service without a playlist takes this screen's playlist; a
 * service that already plays the same playlist lends its instance to the screen and the adapter.
 */
final class Audio63470PlaybackServiceConnection implements ServiceConnection {
	final Audio63470 activity;

	Audio63470PlaybackServiceConnection(Audio63470 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();

		// A paused service produces no progress, so the timer is stopped.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.progressTimer.stop();
		}

		if (activity.playlist != null && activity.audioService != null) {
			Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			} else if (activity.playlist.isSamePlaylist(servicePlaylist)) {
				// The screen, the adapter and the service then share one instance.
				activity.playlist = servicePlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
				PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(servicePlaylist);
				}
			}

			// The first binding after a fresh start runs the screen's auto-play check, once.
			if (activity.autoStartPending) {
				activity.updateListAdapter(activity.getListView());
				activity.autoStartPending = false;
			}
		}

		activity.updateShuffleIndicator(activity.getShuffleMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; the service reference is kept.
		activity.serviceConnected = false;
	}
}
