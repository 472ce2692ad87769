/*
 * Turns player-service broadcasts into updates of the owning activity's play and pause buttons,
 * seek bar, time text and track title. Every broadcast is ignored unless the activity's playlist
 * is the one the service holds, so playback of another playlist never changes this screen. State
 * changes switch the buttons and the time blink and then redraw the list rows. Position,
 * now-playing text and error broadcasts each update a single widget.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/** Listener class for handling media notifications. */
public class Audio63666$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Constructor.
	 */
	public Audio63666$AudioServiceReceiver(

	Audio63666 activity

	) {
		super();
		this.activity = activity;
	}

	/**
	 * The activity that owns this receiver.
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

		// This guard covers every action below, so while another playlist is playing, even error
		// broadcasts leave the screen alone.
		if( activity.isPlayingPlaylist() ) {
			if( "com.dorvitor.english.broadcast.STATE_CHANGED".equals( action ) ) {
				String stateName = intent.getStringExtra( "com.dorvitor.english.extra.STATE" );
				intent.getIntExtra( "com.dorvitor.english.extra.PLAYER_TYPE", 0 );
				// A missing or unknown state name makes Enum.valueOf throw, so the sender has to
				// put a PlayerState constant name in the STATE extra.
				PlayerState state = PlayerState.valueOf( stateName );
				switch( state ) {
					case Preparing:
						if( activity.audioService != null ) {
							activity.setTrackTitle( activity.audioService.getNowPlayingText() );
						}
						activity.updatePlayPauseButtons( true );
						Audio63666.startTimeBlink( activity );
						if( activity.seekBar != null ) {
							activity.seekBar.setProgress( 0 );
						}
						activity.setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						Audio63666.resetSeekBar( activity );
						activity.updatePlayPauseButtons( false );
						Audio63666.stopTimeBlink( activity );
						// Only a real title is blanked on stop. If the no_track placeholder is
						// showing it stays, so the screen never goes fully empty.
						if( (activity.statusText != null) && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
							activity.setTrackTitle( "" );
						}
						break;

					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons( true );
						Audio63666.startTimeBlink( activity );
						break;

					case Paused:
						activity.updatePlayPauseButtons( false );
						Audio63666.stopTimeBlink( activity );
						break;

					default:
						break;
				}

				// Runs after every state change, including the default case, so each row's state
				// indicator follows the player.
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}

			else if( "com.dorvitor.english.broadcast.POSITION_CHANGED".equals( action ) ) {
				if( activity.seekBar != null ) {
					int position = intent.getIntExtra( "com.dorvitor.english.extra.SEEK_POSITION", 0 );
					activity.seekBar.setProgress( position );
					// The same position value drives both the bar and the text, so the
					// SEEK_POSITION extra must be in the seek bar's own units.
					activity.setCurrentTimeText( TimeFormatter.format( position ) );
				}
			}

			else if( "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlayingText = intent.getStringExtra( "com.dorvitor.english.extra.NOW_PLAYING_TEXT" );
				// A null or empty text becomes the no_track string. A real text is still blanked
				// when the service is stopped and a non-placeholder status is shown, which matches
				// the Stopped case above.
				if( (nowPlayingText != null) && !(nowPlayingText.length() == 0) ) {

					// If the track is stopped and a status is shown, blank the text.
					//
					if( (activity.audioService != null)
						 && (activity.audioService.getState() == PlayerState.Stopped)
						 && (activity.statusText != null)
						 && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
						nowPlayingText = "";
					}

				}
				else {
					nowPlayingText = activity.getString( R.string.no_track );
				}
				activity.setTrackTitle( nowPlayingText );
			}

			else if( "com.dorvitor.english.broadcast.TRACK_CHANGED".equals( action ) ) {
			}

			else if( "com.dorvitor.english.broadcast.ERROR".equals( action ) ) {
				String error = intent.getStringExtra( "com.dorvitor.english.extra.ERROR_MESSAGE" );
				if( error != null ) {
					activity.setTrackTitle( error );
				}
			}
		}
	}

}
