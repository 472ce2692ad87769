package com.dorvitor.english;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Implementation of ServiceConnection interface connecting the activity to the
 * AudioService.
 */
final class Audio63650ServiceConnection implements ServiceConnection {

	/** Reference to parent activity. */
	final Audio63650 audio;

	/**
	 * Creates a new instance of the Audio63650ServiceConnection class.
	 *
	 * @param owner the parent activity
	 */
	Audio63650ServiceConnection( final Audio63650 owner ) {
		super();
		audio = owner;
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName, android.os.IBinder)
	 */
	@Override
	public final void onServiceConnected( final ComponentName className, final IBinder service ) {
		// The binder must be a ServiceBinder wrapping an AudioService, or this cast throws.
		audio.audioService = ( AudioService ) ( ( ServiceBinder ) service ).getService();
		audio.isBound = true;
		audio.updateSeekBar();
		audio.verifyCurrentTrack();
		if ( audio.audioService.getState() == PlayerState.Paused ) {
			audio.startBlinking();
		}
		if ( ( audio.playlist != null ) && ( audio.audioService != null ) ) {
			final Playlist audioPlaylist =
					audio.audioService.getPlaylist();
			if ( ( audioPlaylist != null ) && ( audioPlaylist.size() != 0 ) ) {
				// When the service already holds a non-empty matching playlist, its instance is
				// adopted so activity, service and adapter share one object.
				if ( audio.playlist.isSamePlaylist( audioPlaylist ) ) {
					audio.playlist = audioPlaylist;
					audio.audioService.refresh();
					audio.audioService.setAutoResume( audio.isAutoResumeEnabled() );
					audio.isAutoResumeEnabled();
					final PlaylistAdapter listAdapter =
							( PlaylistAdapter ) audio.getListAdapter();
					if ( listAdapter != null ) {
						listAdapter.setPlaylist( audioPlaylist );
					}
				}
			} else {
				// Service has no playlist or an empty one, so this activity's playlist is pushed
				// to it.
				audio.audioService.setPlaylist( audio.playlist );
				audio.audioService.refresh();
				audio.audioService.setAutoResume( audio.isAutoResumeEnabled() );
			}
			audio.isAutoResumeEnabled();
			// Playlist sync runs only when initialSync is set, which it then clears.
			if ( audio.initialSync ) {
				audio.updateListAdapter();
				audio.clearInitialSync();
			}
		}
		// Runs on every connection, even without a playlist.
		audio.updateIndicators();
	}

	/*
	 * (non-Javadoc)
	 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
	 */
	@Override
	public final void onServiceDisconnected( final ComponentName className ) {
		// Only the flag is cleared; audioService keeps its last reference.
		audio.isBound = false;
	}

}
