/*
 * Applies playlist manager results to the host activity. On a load or an expansion, the manager's
 * current playlist replaces the activity's, is given the activity's stored repeat and play order,
 * is synced to the service and redrawn; a loaded list is also saved again. A failed load starts a
 * fresh expansion, and both a finished expansion and an expansion error hide the refresh spinner.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Handles events posted by the playlist manager
public class Audio63495$PlaylistManagerReceiver extends BroadcastReceiver {
	// Host activity
	final Audio63495 activity;
	
	/**
	 * Registered in onStart and unregistered in onStop, so the activity reference is only used
	 * while started.
	 */
	public Audio63495$PlaylistManagerReceiver(Audio63495 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// isSlave is worked out before activity.playlist is replaced: the service follows the
			// new list only if it had no playlist or was on the same list as the old one.
			boolean isSlave = false;
			if(activity.audioService!=null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if(servicePlaylist==null || servicePlaylist.isSamePlaylist(activity.playlist)) {
					isSlave=true;
				}
			}

			// Read before the swap; the new list is then given these stored modes instead of the
			// ones it was built with.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();

			// A null playlist from the manager leaves the activity, the service and the indicators
			// unchanged.
			Playlist newPlaylist = Audio63495_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist!=null) {
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);
				
				Audio63495.syncServicePlaylist(activity, activity.playlist);
				Audio63495.refreshList(activity, activity.getListView());
				Audio63495.updateIndicators(activity);
				// Saving here writes the loaded list back through the manager, now carrying the
				// activity's modes.
				activity.savePlaylist();
				if(isSlave) {
					// audioService is non-null whenever isSlave is true, because isSlave is only
					// set inside the null check above.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}

				Audio63495.isPlayingUpdateEnabled();
				activity.updateSeekBar();
				Audio63495.isPositionLoggingEnabled();

				// Restarts the time blink when the service is paused on this list, since the swap
				// and seek bar update do not start it.
				if(activity.audioService!=null && activity.isPlayingThisPlaylist()
						&& activity.audioService.getState()==PlayerState.Paused) {
					Audio63495.startBlinking(activity);
				}
				Audio63495.isCacheLoggingEnabled();
			}
		} else if("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// The saved playlist could not be loaded so expand it again
			activity.expandPlaylist();
		} else if("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			boolean isSlave = false;
			if(activity.audioService!=null) {
				Playlist servicePlaylist = activity.audioService.getPlaylist();
				if(servicePlaylist==null || servicePlaylist.isSamePlaylist(activity.playlist)) {
					isSlave=true;
				}
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();

			Playlist newPlaylist = Audio63495_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist!=null) {
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);

				Audio63495.syncServicePlaylist(activity, activity.playlist);
				Audio63495.refreshList(activity, activity.getListView());
				Audio63495.updateIndicators(activity);
				if(isSlave) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refresh();
				}
				Audio63495.isCacheLoggingEnabled();
			}

			// Hidden whether or not a playlist came back, ending the spinner that expandPlaylist
			// started.
			activity.hideRefreshIndicator();
		} else if("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if("com.dorvitor.english.Audio63495.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.dorvitor.english.PlaylistManager.extra.STATUS");
			if(status!=null) {
				// valueOf throws on a status that is not a PlaylistStatus constant; only
				// ERROR_EXPANDING has an effect, hiding the spinner.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch(playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshIndicator();
					break;
				default:
					break;
				}
			}
		}
	}
}
