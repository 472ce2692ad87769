/*
 * Turns the audio service's player broadcasts into updates on an Audio63658 screen: track title,
 * play/pause buttons, seekbar, elapsed time and the blinking paused time. Every branch is skipped
 * unless the Activity's isPlayingPlaylist is true, so broadcasts about another playlist, or
 * arriving before the service is connected, leave the screen alone. A state change updates several
 * controls and then redraws the list through its adapter. Position, now-playing text and error
 * broadcasts each update a single field. The Activity creates and registers this receiver in
 * onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63658$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63658 audio;

    public Audio63658$AudioServiceReceiver(Audio63658 audio) {
        super();
        // The receiver talks to the Activity only through this reference, reading its
        // package-private fields and calling its helpers directly.
        this.audio = audio;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (audio.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) { 
				String responseString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				
				// valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException when the extra is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(responseString);
				switch (state) {
				case Preparing:
	               	if (audio.audioService != null) {
						// The service's own now-playing text is used when a new track starts
						// preparing, so the title is already right before any text broadcast
						// arrives.
						audio.setTrackTitle(audio.audioService.getNowPlayingText());
					}

					// Make the pause button visible, play button invisible
					audio.updatePlayButtons(true);
					
					audio.stopTimeBlink();

					if (audio.seekBar != null) {
						audio.seekBar.setProgress(0);
					}
					audio.setCurrentTime("0:00");

					break;
				case Stopped:	
					// resetProgress sets the seekbar to 0 and the time to 0:00, and finds the
					// seekbar first if it has not been looked up yet.
					audio.resetProgress();
	
	               	// Make the pause button gone, play button visible
					audio.updatePlayButtons(false);

					audio.stopTimeBlink();

					// Clear the now playing status
					if (audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
						audio.setTrackTitle("");
					}

					break;
				case Playing:
					// Update the seekbar and button states
					audio.updateSeekBar();
					
					// Make the pause button visible, play button invisible
					audio.updatePlayButtons(true);
					
					audio.stopTimeBlink();
	
					break;
				case Paused:
					// Make the play button visible, pause button invisible
					audio.updatePlayButtons(false);

					// Only the Paused state starts the blink. Preparing, Stopped and Playing all
					// stop it, so resuming or stopping always shows the time again.
					audio.startTimeBlink();
					break;
				default:
					break;
				}

				// Runs for every state, including ones the switch ignores, so the rows reflect the
				// new state. A null adapter, before the list is set up, is skipped.
				BaseAdapter adapter = (BaseAdapter)audio.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (audio.seekBar != null) {
					int trackPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					// Example: SEEK_POSITION 65000 moves the bar to 65000 and shows
					// TimeFormatter's text for 65000. A missing extra resets both the bar and the
					// time to 0.
					audio.seekBar.setProgress(trackPosition);
					audio.setCurrentTime(TimeFormatter.format(trackPosition));				
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// If the player is stopped but had status text, clear the text
					if (audio.audioService != null && audio.audioService.getState() == PlayerState.Stopped
							&& audio.statusText != null && !audio.statusText.equals(audio.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					// A null or empty text is replaced by the no_track string, so the title view
					// never ends up blank from this broadcast.
					nowPlayingText = audio.getString(R.string.no_track);
				}
				audio.setTrackTitle(nowPlayingText);
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// An ERROR broadcast without a message leaves the current title as it is.
				if (errorMessage != null) {
					audio.setTrackTitle(errorMessage);
				}
			}
		}
    }
}
