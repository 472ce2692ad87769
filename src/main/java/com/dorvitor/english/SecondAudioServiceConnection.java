package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class SecondAudioServiceConnection implements ServiceConnection {

	/** Reference to the host component. */
	final PlayerActivityV2 audio;


	/**
	 * Connection to the AudioService.
	 * 
	 * On connect, adopts the player's playlist if it differs from the shown one,
	 * or hands the shown playlist to the player if the player has none.
	 * 
	 * @param newHost
	 *            the component to initialize with.
	 */
	SecondAudioServiceConnection(PlayerActivityV2 newHost) {
		audio = newHost;
	}


	/**
	 * The service reference and serviceBound are set before the UI calls that depend on them.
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
			audio.setPlayButton();
		}

		if (audio.playlist != null && audio.playerService != null) {
			playerPlaylist = audio.playerService.getPlaylist();
			// A null or empty player playlist is treated as absent, so the shown playlist is given
			// to the player.
			if (playerPlaylist != null && playerPlaylist.size() != 0) {
				// If the two playlists differ, the player's playlist replaces the shown one, and
				// the adapter is pointed at it.
				if (audio.playlist.isDifferentFrom(playerPlaylist)) {
					audio.playlist = playerPlaylist;
					audio.playerService.refresh();
					// The result of refreshPlaylistState is used as the player's playback order.
					audio.playerService.setOrder(audio.refreshPlaylistState());

					audio.refreshPlaylistState();

					playerAdapter = (PlaylistAdapter) audio.getListAdapter();
					if (playerAdapter != null) {
						playerAdapter.setPlaylist(playerPlaylist);
					}
				}
			} else {
				audio.playerService.setPlaylist(audio.playlist);
				audio.playerService.refresh();
				audio.playerService.setOrder(audio.refreshPlaylistState());
			}

			audio.refreshPlaylistState();
			// finishInitialLoad follows, so the initial-load handling happens only once.
			if (audio.initialLoad) {
				audio.handleInitialLoad();
				audio.finishInitialLoad();
			}
		}

        audio.refreshControls();
	}


	@Override
	public final void onServiceDisconnected(ComponentName name) {
		audio.serviceBound = false;
	}
}
