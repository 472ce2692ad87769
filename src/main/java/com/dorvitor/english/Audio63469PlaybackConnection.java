/*
 * Binds the player to the playback service. On connect it stores the service, refreshes the
 * controls and shows the paused state when needed. It then reconciles the player's playlist with
 * the service's and updates indicators. A disconnect only clears serviceConnected.
 */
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
		// The binder is assumed to be a ServiceBinder wrapping an AudioService.
		audioPlayer.audioService = (AudioService) ((ServiceBinder)service).getService();
		audioPlayer.serviceConnected = true;
		audioPlayer.refreshPlaybackControls();
		if (audioPlayer.audioService.getState() == PlayerState.Paused) {
			audioPlayer.showPausedState();
		}
		if ((audioPlayer.playlist != null) && (audioPlayer.audioService != null)) {
			Playlist playlist = audioPlayer.audioService.getPlaylist();
			// A missing or empty service playlist is replaced by the player's playlist, with
			// auto-resume turned off.
			if ((playlist == null) || (playlist.size() == 0)) {
				audioPlayer.audioService.setPlaylist(audioPlayer.playlist);
				audioPlayer.audioService.refresh();
				audioPlayer.audioService.setAutoResume(false);
			} else {
				// For the same playlist, the player and its adapter adopt the service's instance
				// so that all three share one object. A different non-empty playlist is left as it
				// is.
				if (audioPlayer.playlist.isSamePlaylist(playlist)) {
					audioPlayer.playlist = playlist;
					audioPlayer.audioService.refresh();
					audioPlayer.audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)audioPlayer.getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist);
					}
				}
			}
			// Only on a fresh launch is the list shown again, so the first track may start.
			if (audioPlayer.needsInitialSync) {
				audioPlayer.showPlaylist();
			}
		}
		audioPlayer.updateIndicators();
	}
	
	@Override public void onServiceDisconnected(ComponentName className) {
		// audioService keeps its reference here; only the flag records the loss.
		audioPlayer.serviceConnected = false;		
	}
}
