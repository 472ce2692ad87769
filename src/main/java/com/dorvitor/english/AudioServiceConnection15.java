package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection15 implements ServiceConnection {
	private final RingtoneActivity audio; AudioServiceConnection15(final RingtoneActivity audio) { this.audio=audio; }
	/**
	 * An empty service playlist is replaced with the activity's and playback starts. Otherwise the
	 * service's list wins whenever it differs, and the adapter is repointed to it.
	 */
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceBound = true; audio.updateControls(); audio.showRefreshIndicator();

		// This runs before the null checks below, so it happens even without a playlist.
		if(audio.audioService.getState() == PlayerState.Paused) audio.expandPlaylist();
		if((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if(serviceList == null || serviceList.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist); audio.audioService.play();
				audio.audioService.setMode(RingtoneActivity.getRepeatMode());
			} else {
				if(audio.playlist.isDifferent(serviceList)) {
					audio.playlist = serviceList; audio.audioService.play();
					audio.audioService.setMode(RingtoneActivity.getRepeatMode());
					RingtoneActivity.getRepeatMode();
					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if(adapter != null) adapter.setPlaylist(serviceList);
				}
			}
			RingtoneActivity.getRepeatMode();
			// First-load handling only runs when the activity has a playlist.
			if(audio.firstLoad) { audio.handleFirstLoad(); audio.refreshTrackList(); }
		}
		audio.refreshPlaybackState();
	}

	public final void onServiceDisconnected(ComponentName className) { audio.serviceBound = false; }
}
