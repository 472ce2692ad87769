/*
 * Updates the player controls of an Audio63483 activity from the audio service's broadcasts: state
 * changes, seek position, now-playing text and errors. It reads and writes the activity's
 * package-visible fields (seekBar, statusText, audioService) directly and calls its helpers. The
 * activity registers it in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63483$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63483 audio;

	public Audio63483$AudioServiceReceiver(Audio63483 audioListActivity) {
		audio = audioListActivity;
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
   		String action = intent.getAction();
   		// The playlist check comes before the action is read, so broadcasts about another
   		// playlist, including errors, are dropped unseen.
   		if (audio.isPlayingThisPlaylist()) {
   			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
   		    	String newStateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
   		    	intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
   				// valueOf throws IllegalArgumentException for a name that matches no PlayerState
   				// constant, and NullPointerException when the STATE extra is absent.
   				switch (PlayerState.valueOf(newStateName)) {
   				case Preparing:
   					if (audio.audioService != null) {
       		    		audio.setTrackTitle(audio.audioService.getNowPlayingText());
   					}
   					// Preparing is treated as playing, so the pause button shows while the track
   					// loads, and the bar and time restart at zero.
   					audio.updatePlayPauseButtons(true);
   					audio.stopTimeBlink();
   					if (audio.seekBar != null) {
   						audio.seekBar.setProgress(0);
       	    		}
	    			audio.setCurrentTimeText("0:00");
	    			break;
				case Stopped:
					audio.resetSeekBar();
					audio.updatePlayPauseButtons(false);
					audio.stopTimeBlink();
					// The title is cleared only when it does not already show the no-track text,
					// so that message stays visible after a stop.
					if (audio.statusText != null
							&& !audio.statusText.equals(audio.getString(R.string.no_track))) {
						audio.setTrackTitle("");
					}
					break;
				case Playing:
					audio.refreshSeekBar();
					audio.updatePlayPauseButtons(true);
					audio.stopTimeBlink();
					break;
				case Paused:
           			audio.updatePlayPauseButtons(false);
           			audio.startTimeBlink();
					break;
				default:
					break;
				}
           		// After any state change the rows are redrawn so they reflect the new state.
           		BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
           		if (adapter != null) {
           			adapter.notifyDataSetChanged();
           		}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
    		    	int currentPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
    		    	audio.seekBar.setProgress(currentPosition);
    		    	audio.setCurrentTimeText(TimeFormatter.format(currentPosition));
    			}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		    String title = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
    		    // An empty or missing text becomes the no-track string. A real text is blanked
    		    // while the service is stopped, unless the title currently shows the no-track
    		    // message.
    		    if ((title == null) || (title.length() == 0)) {
    		    	title = audio.getString(R.string.no_track);
    		    } else {
    		    	if (audio.audioService != null
    		    			&& audio.audioService.getState() == PlayerState.Stopped
    		    			&& audio.statusText != null
    		    			&& !audio.statusText.equals(audio.getString(R.string.no_track))) {
    		    		title = "";
    		    	}
    		    }
    		    audio.setTrackTitle(title);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				// NOOP
   		    } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
   		    	// A broadcast without a message leaves the title unchanged.
   		    	String msg = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
   		    	if (msg != null) {
   		    		audio.setTrackTitle(msg);
   		    	}
   			}
   		} // end if (isPlayingThisPlaylist())
    } // end onReceive
}
