/*
 * Applies the playlist manager's results to the activity. A loaded or expanded playlist is taken
 * from Audio63479_PlaylistManager's static current playlist and given the repeat and shuffle modes
 * stored in preferences. It is then synced into the audio service and shown in the list, and a
 * loaded one is also saved back. A failed load starts an expansion. A finished expansion hides the
 * refresh spinner, and so does an expansion error. Saved broadcasts are received but change
 * nothing.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63479$PlaylistManagerReceiver extends BroadcastReceiver {
	/**
	 * The activity whose playlist, service and list this receiver updates. It is fixed at
	 * construction.
	 */
	final Audio63479 activity;

	public Audio63479$PlaylistManagerReceiver(Audio63479 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // True when the service exists and either holds no playlist or holds one with the same
            // identity as the activity's current playlist. It is computed before activity.playlist
            // is replaced, so it describes the old list.
            boolean serviceIsPlayingPlaylist = !(activity.audioService == null ||
                (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            // The modes come from preferences, not from the incoming playlist, so the last choice
            // made on screen overrides whatever the incoming list carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            // A null current playlist skips every update below, including the save.
            Playlist playlist = Audio63479_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
		        activity.playlist = playlist;
		        
		        activity.playlist.setRepeatMode(repeatMode);
		        activity.playlist.setPlayOrder(shuffleMode);
		        // Because the sync runs first, the firstLoad check in refreshListAdapter compares
		        // against the service's playlist as it stands after the sync.
		        activity.syncServicePlaylist(activity.playlist);
		        activity.refreshListAdapter(activity.getListView());
		        activity.updateIndicators();
		        // Saves the freshly loaded list back through the manager, which republishes it as
		        // the manager's current playlist.
		        activity.savePlaylist();
		        // This uses the flag from before the swap. The service is handed the new list
		        // again only if it held nothing or the same-identity list.
		        if (serviceIsPlayingPlaylist) {
		            activity.audioService.setPlaylist(activity.playlist);
		            activity.audioService.refresh();
		        }
		        activity.updateSeekBar();
		        // A paused service restarts the ticker, matching the Paused branch of the
		        // audio-service receiver.
		        if (activity.audioService != null && activity.isServicePlayingPlaylist()
		                && activity.audioService.getState() == PlayerState.Paused) {
		            activity.startBlinking();
		        }
            }
        } else if ("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // A failed load falls back to expanding the playlist from the track resource arrays.
            activity.expandPlaylist();
        } else if ("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same as the loaded case but without a save, because expandPlaylist already asks the
            // manager to save after expanding.
            boolean serviceIsPlayingPlaylist = !(activity.audioService == null ||
                (activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)));
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();
            Playlist playlist = Audio63479_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);
                activity.syncServicePlaylist(activity.playlist);
                activity.refreshListAdapter(activity.getListView());
                activity.updateIndicators();
                if (serviceIsPlayingPlaylist) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refresh();
                }
            }
            // The spinner is hidden even when no playlist arrived, so it cannot outlive the
            // expansion.
            activity.hideRefreshProgress();
        } else if ("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.dorvitor.english.Audio63479.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on an unknown STATUS name. Only ERROR_EXPANDING has an effect: it
                // hides the spinner that expandPlaylist showed.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }
	
}
