package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63454 to AudioService. A service without a playlist takes this screen's playlist; a
 * service that already plays the same playlist lends its instance to the screen and the adapter.
 */
final class Audio63454AudioServiceConnection implements ServiceConnection {
	final Audio63454 activity;

	Audio63454AudioServiceConnection(Audio63454 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();

		// A paused service makes the current time blink.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.delayedTimer.start();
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
			if (activity.needsInitialSync) {
				activity.refreshAdapter(activity.getListView());
				activity.needsInitialSync = false;
			}
		}

		activity.updateShuffleIndicator(activity.getPlaylistMode()); activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Only the flag is cleared; the service reference is kept.
		activity.serviceBound = false;
	}
}
