package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection16 implements ServiceConnection {
	private final PlaylistActivity audio; PlaybackServiceConnection16(final PlaylistActivity audio) { this.audio=audio; }
	/**
	 * An empty service playlist is replaced by the activity's and playback starts. A differing
	 * service playlist replaces the activity's, and the adapter is switched to it.
	 */
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceConnected = true;
		audio.updateControls(); audio.showRefreshSpinner();

		// This runs before the playlist null check.
		if(audio.audioService.getState() == PlayerState.Paused) audio.expandPlaylist();
		if((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if(serviceList == null || serviceList.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist); audio.audioService.play();
				audio.audioService.setMode(PlaylistActivity.getShuffleMode());
			} else {
				if(audio.playlist.isDifferent(serviceList)) {
					audio.playlist = serviceList; audio.audioService.play();
					audio.audioService.setMode(PlaylistActivity.getShuffleMode());
					PlaylistActivity.getShuffleMode();

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if(adapter != null) adapter.setPlaylist(serviceList);
				}
			}
			PlaylistActivity.getShuffleMode();
			// Initial sync only happens when the activity holds a playlist.
			if(audio.needsInitialSync) { audio.handleFirstLoad(); audio.refreshTrackList(); }
		}
		audio.refreshPlaybackState();
	}
	public final void onServiceDisconnected(ComponentName className) { audio.serviceConnected = false; }
}
