package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** A connection to the playback service. */
final class Audio63469PlaybackConnection implements ServiceConnection {
	final Audio63469 audioPlayer;
	
	Audio63469PlaybackConnection(Audio63469 player) {
		this.audioPlayer = player;
	}	
	
	@Override public void onServiceConnected(ComponentName className, IBinder service) {
		audioPlayer.audioService = (AudioService) ((ServiceBinder)service).getService();
		audioPlayer.serviceConnected = true;
		audioPlayer.refreshPlaybackControls();
		audioPlayer.startProgressUpdates();
		// audioService was just assigned from the binder.
		if (audioPlayer.audioService.getState() == PlayerState.Paused) {
			audioPlayer.showPausedState();
		}
		if ((audioPlayer.playlist != null) && (audioPlayer.audioService != null)) {
			Playlist playlist = audioPlayer.audioService.getPlaylist();
			// An empty service playlist is seeded from the activity's list. Otherwise the service
			// list replaces the activity's and the adapter's when they differ.
			if ((playlist == null) || (playlist.size() == 0)) {
				audioPlayer.audioService.setPlaylist(audioPlayer.playlist);
				audioPlayer.audioService.applyPlaylist();
				audioPlayer.audioService.setPlayOrder(audioPlayer.getPlayOrder());
			} else {
				if (audioPlayer.playlist.differsFrom(playlist)) {
					audioPlayer.playlist = playlist;
					audioPlayer.audioService.applyPlaylist();
					audioPlayer.audioService.setPlayOrder(audioPlayer.getPlayOrder());
					audioPlayer.getPlayOrder();
					PlaylistAdapter adapter = (PlaylistAdapter)audioPlayer.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}
			audioPlayer.getPlayOrder();
			// Track state and list offset are restored only when needsInitialSync is set.
			if (audioPlayer.needsInitialSync) {
				audioPlayer.restoreTrackState();
				audioPlayer.restoreListOffset();
			}
		}
		audioPlayer.updateControls();
	}
	
	@Override public void onServiceDisconnected(ComponentName className) {
		// Only the flag is cleared. audioService keeps its last reference.
		audioPlayer.serviceConnected = false;		
	}
}
