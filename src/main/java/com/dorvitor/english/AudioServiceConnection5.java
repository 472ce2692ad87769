package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection5 implements ServiceConnection {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Connection to the AudioService.
	 * 
	 * On connect, adopts the player's playlist if it differs from the shown one,
	 * or hands the shown playlist to the player if the player has none.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	AudioServiceConnection5(Audio63643 newHost) {
		audio = newHost;
	}


	/**
	 * The service and serviceBound are stored before the UI refresh calls, which read them.
	 */
	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		Playlist playerPlaylist; // An existing playlist in the player service
		PlaylistAdapter playerAdapter;

		audio.playerService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true;
		audio.updateSeekBar();
		audio.refreshProgress();

		// Get the current state of the player service and update the UI so that it is also current
		if (audio.playerService.getState() == PlayerState.Paused) {
			audio.startBlinkingTime();
		}

		if (audio.playlist != null && audio.playerService != null) {
			playerPlaylist = audio.playerService.getPlaylist();
			// A missing or empty player playlist counts as none, so the shown playlist is handed
			// to the player instead.
			if (playerPlaylist != null && playerPlaylist.size() != 0) {
				// When both playlists are the same, the player's instance wins. The list adapter is
				// switched to it as well.
				if (audio.playlist.isSamePlaylist(playerPlaylist)) {
					audio.playlist = playerPlaylist;
					audio.playerService.refresh();
					// The value returned by isAutoResumeEnabled is passed to the player as its
					// auto-resume flag.
					audio.playerService.setAutoResume(audio.isAutoResumeEnabled());

					audio.isAutoResumeEnabled();

					playerAdapter = (PlaylistAdapter) audio.getListAdapter();
					if (playerAdapter != null) {
						playerAdapter.setPlaylist(playerPlaylist);
					}
				}
			} else {
				audio.playerService.setPlaylist(audio.playlist);
				audio.playerService.refresh();
				audio.playerService.setAutoResume(audio.isAutoResumeEnabled());
			}

			audio.isAutoResumeEnabled();
			// Initial-load handling runs at most once, since initialLoad is cleared after it.
			if (audio.initialLoad) {
				audio.refreshListAdapter(audio.getListView());
				audio.initialLoad = false;
			}
		}

		audio.updateModeIndicators();
	}


	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceBound = false;
	}
}
