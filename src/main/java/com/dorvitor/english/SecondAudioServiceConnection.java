package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondAudioServiceConnection implements ServiceConnection {

	/** Reference to the host component. */
	final Audio63644 audio;


	/**
	 * Connection to the AudioService.
	 * 
	 * On connect, adopts the player's playlist if it differs from the shown one,
	 * or hands the shown playlist to the player if the player has none.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	SecondAudioServiceConnection(Audio63644 newHost) {
		audio = newHost;
	}


	/**
	 * The service reference and serviceBound are set before the UI calls that depend on them.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		Playlist playerPlaylist; // An existing playlist in the player service
		PlaylistAdapter playerAdapter;

		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();

		// Get the current state of the player service and update the UI so that it is also current
		if (audio.audioService.getState() == PlayerState.Paused) {
			audio.blinker.start();
		}

		if (audio.playlist != null && audio.audioService != null) {
			playerPlaylist = audio.audioService.getPlaylist();
			// A null or empty player playlist is treated as absent, so the shown playlist is given
			// to the player.
			if (playerPlaylist != null && playerPlaylist.size() != 0) {
				// If it is the same playlist, the player's instance replaces the shown one, and
				// the adapter is pointed at it.
				if (audio.playlist.isSamePlaylist(playerPlaylist)) {
					audio.playlist = playerPlaylist;
					audio.audioService.refresh();
					audio.audioService.setAutoResume(false);

					playerAdapter = (PlaylistAdapter) audio.getListAdapter();
					if (playerAdapter != null) {
						playerAdapter.setPlaylist(playerPlaylist);
					}
				}
			} else {
				audio.audioService.setPlaylist(audio.playlist);
				audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			}

			// updateListAdapter clears firstStart, so the initial-load handling happens only once.
			if (audio.firstStart) {
				audio.updateListAdapter();
			}
		}

        audio.updateIndicators();
	}


	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceBound = false;
	}
}
