/*
 * Turns playback broadcasts from the audio service into screen updates on the owning activity, but
 * only while that activity's playlist is the one the service is playing. State changes drive the
 * play and pause buttons, the seek bar, the elapsed-time text and the blinking of the time label.
 * Position, now-playing text and error broadcasts each update one of those views. After every
 * state change the list adapter is notified, so the row marking the current track is redrawn.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63622$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63622 activity;
	
	public Audio63622$AudioServiceReceiver(Audio63622 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked once per broadcast; when it is false, every action is ignored, errors included.
		boolean isCurrentPlaylist = activity.isPlayingThisPlaylist();
		
		if (isCurrentPlaylist) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// include a valid PlayerState name.
				PlayerState state = PlayerState.valueOf(stateName);
				
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					activity.updatePlayPauseButtons(true);

					if (
						activity.timeBlinker != null &&
						activity.timeCurrentView != null
					) {
						activity.timeBlinker.stop();
		    			activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTimeText("0:00");
					
					break;

				case Stopped:
					// onStop clears the seekBar field, so it is looked up again here before being
					// reset to zero.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTimeText("0:00");
					
					activity.updatePlayPauseButtons(false);
					
					if (
						activity.timeBlinker != null &&
						activity.timeCurrentView != null
					) {
						activity.timeBlinker.stop();
		    			activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					// The title is cleared on stop only when it shows something other than the
					// no-track text; a null title or the no-track text is left as it is.
					if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
					}
					else {
						activity.setTrackTitle("");
					}			
					
					break;

				case Playing:
					activity.updateSeekBar();
					
					activity.updatePlayPauseButtons(true);

					if (
						activity.timeBlinker != null &&
						activity.timeCurrentView != null
					) {
						activity.timeBlinker.stop();
		    			activity.timeCurrentView.setVisibility(View.VISIBLE);
					}

					break;
					
				case Paused:
					activity.updatePlayPauseButtons(false);
					
					// Paused is the only state that starts the blinker on the elapsed-time label;
					// Preparing, Stopped and Playing stop it and force the label visible again.
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
					break;

				default:
					break;
				}

				// Update the current track indicator
			   	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The position uses the same units as the seek bar maximum, which
					// updateSeekBar takes from getDuration; TimeFormatter turns it into label text
					// such as 0:00.
					int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

				// A missing or empty text shows the no-track string rather than a blank title.
				if (text == null || text.length() == 0) {
					activity.setTrackTitle(activity.getString(R.string.no_track));
				}
				else {
					if (activity.audioService != null) {
						// While the service is stopped, a real title is replaced by an empty one,
						// the same rule the Stopped branch above applies.
						if (activity.audioService.getState() == PlayerState.Stopped) {
							if (
								activity.statusText != null &&
								! activity.statusText.equals(
									activity.getString(
										R.string.no_track
									)
								)
							) {
								// Suppress the track title when stopped.
								text = "";
							}					
						}
					}
					
					activity.setTrackTitle(text);
				}
			}
			else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update.
			}
			else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (errorText != null) {
					// Show the error message to the user.
					activity.setTrackTitle(errorText);
				}
			}
    	}
		else {
			// The service message doesn't apply.
		}
	}
}
