/*
 * Hooks the activity up to the playback service when binding finishes. Connecting stores the
 * service, sets serviceBound and refreshes the seek bar. It starts the blink if the player is
 * paused, aligns the activity's playlist with the service's, and finally updates the indicators.
 * Disconnecting just clears serviceBound.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection19 implements ServiceConnection {
	final Audio63479 activity;
	
	PlaybackServiceConnection19(Audio63479 audio) {
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceBound = true;
		activity.updateSeekBar();
		
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startBlinking();
		}
		
		// Playlists are aligned only if the activity has one. A service already playing a
		// different, non-empty playlist keeps it.
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist podcastPlaylist = activity.audioService.getPlaylist();		
			
			// If the service has no playlist, it takes this activity's playlist. If it has a
			// copy of this one, that copy replaces the local one and the adapter's.
			if (podcastPlaylist == null || podcastPlaylist.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
			}
			else if (activity.playlist.isSamePlaylist(podcastPlaylist)) {
				activity.playlist = podcastPlaylist;
				activity.audioService.refresh();
				activity.audioService.setAutoResume(false);
				
				final PlaylistAdapter playlistAdapter = (PlaylistAdapter)activity.getListAdapter();
				
				if (playlistAdapter != null) {
					playlistAdapter.setPlaylist(podcastPlaylist);
				}
			}
		
			
			// firstLoad is cleared after the first rebuild, so only one connection rebuilds the
			// list adapter.
			if (activity.firstLoad) {
				activity.refreshListAdapter(activity.getListView());
				activity.firstLoad = false;
			}
		}
		
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.serviceBound = false;
	}	
}
