/*
 * Connects the activity to the playback service and aligns playlists. On connect it takes the
 * AudioService from the ServiceBinder, sets serviceConnected, refreshes the controls, reconciles
 * playlists and updates the shuffle and repeat indicators. A binder that is not a ServiceBinder
 * holding an AudioService makes the casts throw ClassCastException.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection16 implements ServiceConnection {
	private final Audio63468 audio; PlaybackServiceConnection16(final Audio63468 audio) { this.audio=audio; }
	/**
	 * An empty service playlist is replaced by the activity's. A service playlist that is the same
	 * playlist replaces the activity's, and the adapter is switched to it.
	 */
	public final void onServiceConnected(ComponentName className, IBinder service) {
		audio.audioService = (AudioService) ((ServiceBinder) service).getService();
		audio.serviceConnected = true;
		audio.refreshPlaybackControls();

		if(audio.audioService.getState() == PlayerState.Paused) audio.timeBlinker.start();
		if((audio.playlist != null) && (audio.audioService != null)) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if(serviceList == null || serviceList.size() == 0) {
				audio.audioService.setPlaylist(audio.playlist); audio.audioService.refresh();
				audio.audioService.setAutoResume(false);
			} else {
				// A service playlist that is non-empty but different is left alone, with no
				// refresh and no change to auto-resume.
				if(audio.playlist.isSamePlaylist(serviceList)) {
					audio.playlist = serviceList; audio.audioService.refresh();
					audio.audioService.setAutoResume(false);

					PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
					if(adapter != null) adapter.setPlaylist(serviceList);
				}
			}
			// needsInitialSync limits the adapter update to one connection; clearing it here makes
			// later reconnects skip the update until it is set again.
			if(audio.needsInitialSync) { audio.updateListAdapter(audio.getListView()); audio.needsInitialSync = false; }
		}
		audio.updateShuffleIndicator(audio.getShuffleMode()); audio.updateRepeatIndicator(audio.getRepeatMode());
	}
	/**
	 * Only the flag is cleared; audioService keeps its last reference.
	 */
	public final void onServiceDisconnected(ComponentName className) { audio.serviceConnected = false; }
}
