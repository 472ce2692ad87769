/*
 * Updates the audio screen's playback controls from the playback service's broadcasts, but only
 * while the service plays this screen's own playlist. Each action is matched by its exact string.
 * State changes set the play/pause buttons, time blink, seek bar and title, and then redraw the
 * list. Position, now-playing text and error broadcasts set the seek bar, time or title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63680$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63680 audio;

    public Audio63680$AudioServiceReceiver( Audio63680 audio ) {
        super();
        this.audio = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When isPlaylistPlaying() is false, every broadcast is ignored, so another playlist's
        // playback never changes this screen.
        if (audio.isPlaylistPlaying()) {
	        if ( "com.dorvitor.english.broadcast.STATE_CHANGED".equals(action) ) {
	        	String stateText 
	        	    = intent.getStringExtra( "com.dorvitor.english.extra.STATE" );
	       		intent.getIntExtra( "com.dorvitor.english.extra.PLAYER_TYPE", 0 );
	       		
	       		// valueOf needs the extra to match a PlayerState constant name exactly.
	       		PlayerState state = PlayerState.valueOf( stateText );
	       		switch ( state ) {
	       		// Preparing shows the pause button and the service's now-playing text, and resets
	       		// the time to 0:00 before any position arrives.
	       		case Preparing:
					if (audio.mAudioService != null) {
						audio.setTrackTitle(audio.mAudioService.getNowPlayingText());
					}
					audio.updatePlayPauseButtons(true);
					audio.stopTimeBlink();
					if (audio.mSeekBar != null) {
	   					audio.mSeekBar.setProgress( 0 );
	       			}
					audio.setCurrentTime( "0:00" );
					break;
					
	       		case Stopped:
	       			// Clear the position field
	       			audio.resetSeekBar();
					audio.updatePlayPauseButtons(false);
					audio.stopTimeBlink();
					
					// A title already equal to the no_track text is left as it is.
					if (audio.mStatusText != null &&
						!audio.mStatusText.equals(audio.getString(R.string.no_track))) {
						// There's no current track. Default to empty
						audio.setTrackTitle("");
					}
					break;
	       			
	       		case Playing:
	           		audio.updateSeekBar();
	           		audio.updatePlayPauseButtons(true);
					audio.stopTimeBlink();
	       			break;
	       			
	       		// Paused shows the play button and blinks the time field; the other states stop
	       		// the blink.
	       		case Paused:
					audio.updatePlayPauseButtons(false);
					audio.startTimeBlink();
	       			break;
	       			
				default:
	       			break;
	       		}
	       		
	       		// Update the list state to track which item is selected
				// while playing or paused.
	       		BaseAdapter listAdapter = (BaseAdapter) audio.getListAdapter();
	       		if (listAdapter != null) {
	       			listAdapter.notifyDataSetChanged();
	       		}
	        } else if ( "com.dorvitor.english.broadcast.POSITION_CHANGED".equals( action ) ) {
	        	// After onStop the seek bar field is null until updateSeekBar looks it up again,
	        	// so position updates are dropped meanwhile.
	        	if ( audio.mSeekBar != null ) {
	        		int position = intent.getIntExtra(
	        				"com.dorvitor.english.extra.SEEK_POSITION", 
	        				0 
	        		);

	        		audio.mSeekBar.setProgress( position );
	        		audio.setCurrentTime( TimeFormatter.format( position ) );
	        	}
	        } else if ( "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
        		String trackTitle = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
        		// A null or empty text shows no_track. A real text becomes "" when the service is
        		// stopped and the title does not already read no_track.
        		if (trackTitle == null ||
        			trackTitle.length() == 0) {
        			trackTitle = audio.getString(R.string.no_track);
        		} else if (audio.mAudioService != null &&
        				   audio.mAudioService.getState() == PlayerState.Stopped &&
        				   audio.mStatusText != null &&
        				   !audio.mStatusText.equals(audio.getString(R.string.no_track))) {
        			// There's no current track. Default to empty
					trackTitle = "";
        		}

        		audio.setTrackTitle(trackTitle);
	   		} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals( action ) ) {
				// Nothing to do
	        } else if ( "com.dorvitor.english.broadcast.ERROR".equals( action ) ) {
	        	// A broadcast without a message leaves the title unchanged.
	        	String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
	        	if (errorMessage != null) {
	        		audio.setTrackTitle(errorMessage);
	        	}
	    	} // else ignore it
        }
    }
}
