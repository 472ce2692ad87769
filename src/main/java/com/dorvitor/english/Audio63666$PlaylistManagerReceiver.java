/*
 * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist is taken from the
 * manager's static current playlist, given the saved repeat and shuffle modes, synced into the
 * service through applyPlaylist, and shown in the activity's list. It is also handed to the
 * service when the service had no playlist or the same one. A failed load starts an expansion, and
 * the end of an expansion or an expansion error hides the refresh progress.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives and handles Intents sent by Audio63666_PlaylistManager.
 */
public class Audio63666$PlaylistManagerReceiver extends BroadcastReceiver {

	/**
	 * Constructor.
	 */
	public Audio63666$PlaylistManagerReceiver(

	Audio63666 activity

	) {
		super();
		this.activity = activity;
	}

	/**
	 * Reference to the Audio63666 instance that owns this
	 * PlaylistManagerReceiver.
	 */
	final Audio63666 activity;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive( Context context, Intent intent ) {

		String action = intent.getAction();
		if( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
			Playlist newPlaylist = null;
			// This is evaluated before activity.playlist is replaced, so it compares against the
			// playlist the screen showed before. For example, if the service was playing the old
			// copy of this playlist, the new copy is pushed to it below.
			boolean isServicePlaylistActive = (activity.audioService != null)
				 && ((activity.audioService.getPlaylist() == null)
				 || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ));
			// Modes come from the saved preferences, so a freshly loaded playlist never keeps
			// whatever modes it was stored with.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();
			newPlaylist = Audio63666_PlaylistManager.getCurrentPlaylist();

			if( newPlaylist != null ) {
				// Apply the current modes to the loaded playlist.
				//
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setPlayOrder( playOrder );

				Audio63666.applyPlaylist( activity, activity.playlist );
				activity.updateListAdapter( activity.getListView() );
				Audio63666.refreshIndicators( activity );

				// Save the loaded playlist.
				//
				activity.savePlaylist();

				if( isServicePlaylistActive ) {
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.refresh();
				}
				activity.updateSeekBar();

				// A paused service leaves the time display steady instead of blinking.
				if( (activity.audioService != null) && activity.isPlayingPlaylist()
					 && (activity.audioService.getState() == PlayerState.Paused) ) {
					Audio63666.stopTimeBlink( activity );
				}
			}
		}

		else if( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {

			// No saved playlist exists, so expand it.
			//
			activity.expandPlaylist();
		}

		else if( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
			Playlist newPlaylist = null;
			boolean isServicePlaylistActive = (activity.audioService != null)
				 && ((activity.audioService.getPlaylist() == null)
				 || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ));

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();
			newPlaylist = Audio63666_PlaylistManager.getCurrentPlaylist();

			if( newPlaylist != null ) {
				// Apply the current modes to the expanded playlist.
				//
				activity.playlist = newPlaylist;

				activity.playlist.setRepeatMode( repeatMode );
				activity.playlist.setPlayOrder( shuffleMode );

				Audio63666.applyPlaylist( activity, activity.playlist );
				activity.updateListAdapter( activity.getListView() );
				Audio63666.refreshIndicators( activity );

				if( isServicePlaylistActive ) {
					activity.audioService.setPlaylist( activity.playlist );
					activity.audioService.refresh();
				}
			}

			// This runs even when no playlist came back, so the refresh spinner never stays up
			// after an expansion ends.
			activity.hideRefreshProgress();
		}

		else if( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
		}

		else if( "com.dorvitor.english.Audio63666.PlaylistManager.broadcast.ERROR".equals( action ) ) {
			String statusStr = intent.getStringExtra( "com.dorvitor.english.PlaylistManager.extra.STATUS" );
			if( statusStr != null ) {
				// An unknown status name makes valueOf throw. Only ERROR_EXPANDING has an effect;
				// any other status is ignored.
				PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
				switch( status ) {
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
