/*
 * Connects the activity to the playback service once the bind completes. On connect it stores the
 * service, marks it connected and refreshes the seek bar. It starts the blink when the player is
 * paused, reconciles the activity's playlist with the service's, and then updates the indicators.
 * On disconnect it only clears serviceConnected.
 */
package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltPlaybackServiceConnection2 implements ServiceConnection {
	final Audio63480 activity;
	
	AltPlaybackServiceConnection2(Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = (AudioService)((ServiceBinder)service).getService();
		activity.serviceConnected = true;
		activity.updateSeekBar();
		
		if (activity.audioService.getState() == PlayerState.Paused) {
			activity.startBlinking();
		}

		// Reconciliation runs only when the activity has a playlist. A non-empty service playlist
		// that differs from this one is left untouched by both branches.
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
				
				final PlaylistAdapter podcastAdapter = (PlaylistAdapter)activity.getListAdapter();
				
				if (podcastAdapter != null) {
					podcastAdapter.setPlaylist(podcastPlaylist);
				}
			}
		
			
			// Because firstResume is cleared here, the list adapter is rebuilt only on the first
			// connection that reaches this point. Later reconnects skip the rebuild.
			if (activity.firstResume) {
				activity.refreshListAdapter(activity.getListView());
				activity.firstResume = false;
			}
		}
		
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName arg0) {
		activity.serviceConnected = false;
	}	
}
