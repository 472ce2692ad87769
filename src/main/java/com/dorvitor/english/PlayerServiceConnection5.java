/*
 * Links the activity to its playback service once binding completes, then matches up their
 * playlists. It stores the service, refreshes the seek bar and starts the time blinker if playback
 * is paused. If the service's non-empty playlist matches the activity's, the activity adopts it;
 * if the service has none, the activity's playlist is pushed to it. Mode indicators are updated
 * last. Disconnect only clears the bound flag.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlayerServiceConnection5 implements ServiceConnection {
	
	final Audio63645 activity;
	
	PlayerServiceConnection5(Audio63645 audio) {
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
		activity.audioService = (AudioService) ((ServiceBinder) ibinder).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		Audio63645.isLoggingEnabled();
		// Only the Paused state starts the blinker. Other states leave it as it is.
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.timeBlinker.start();
		}
		if (activity.playlist != null && activity.audioService != null) {
			Playlist playlistOnService = activity.audioService.getPlaylist();
			// A null or empty service playlist counts as absent, so the activity's list is sent. A
			// non-empty playlist that does not match is left unchanged on both sides.
			if (playlistOnService != null && playlistOnService.size() != 0) {
				if (activity.playlist.isSamePlaylist(playlistOnService)) {
					activity.playlist = playlistOnService;
					activity.audioService.refresh();
					activity.audioService.setAutoResume(Audio63645.isAutoResumeEnabled());
					Audio63645.isAutoResumeEnabled();
					PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlistOnService);
					}
				}
			}
			else {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(Audio63645.isAutoResumeEnabled());
			}
			Audio63645.isAutoResumeEnabled();
			// firstLoad is cleared after the refresh, so later reconnects skip the adapter
			// rebuild.
			if (activity.firstLoad) {
				activity.refreshListAdapter(activity.getListView());
				activity.firstLoad = false;
			}
		}
		Audio63645.updateModeIndicators(activity);
	}
	
	@Override
	public final void onServiceDisconnected(ComponentName componentName) {
		activity.serviceBound = false;
	}
}
