/*
 * Turns player broadcasts into updates of the owning activity's controls: play and pause buttons,
 * seek bar, elapsed time, blinking time display and track title. Every broadcast is dropped unless
 * the activity's playlist is the one the service holds, so playback from another playlist never
 * changes this screen. A state change is parsed from its extra into a PlayerState, and each state
 * resets or resumes the controls before the list adapter is told to redraw its rows. Position,
 * now-playing text and error broadcasts write straight into the seek bar, elapsed time and title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63467$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63467 activity;
    
	public Audio63467$AudioServiceReceiver(Audio63467 audioActivity) {
		activity = audioActivity;
	}
	
	/**
	 * Maps the state extra to a PlayerState. A null or unknown name gives null, which makes
	 * onReceive drop the broadcast instead of throwing.
	 */
	private static PlayerState parseState(String state) {
		if(state == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(state);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
    	// isPlayingPlaylist is false while the service is not bound, so broadcasts that arrive
    	// before binding are ignored.
    	if(activity.isPlayingPlaylist()) {
        	if("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
        		intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
        		PlayerState playerState = parseState(state);
        		if(playerState == null) {
        			return;
        		}
            	switch(playerState) {
				// Preparing takes the title from the service when bound, shows the pause button,
				// and resets progress to 0:00 before the new track reports positions.
				case Preparing:
            		if(activity.audioService != null) {
	            		String current = activity.audioService.getNowPlayingText();
	            		activity.setTrackTitle(current);
            		}
            		
                	activity.updatePlayPauseButtons(true);
            		// After the blinker is stopped the elapsed time is set visible, so it cannot
            		// stay hidden from a stop in mid-blink.
            		if(activity.timeBlinker != null && activity.timeCurrent != null) {
                		activity.timeBlinker.stop();
                    	activity.timeCurrent.setVisibility(View.VISIBLE);
            		}
            		if(activity.seekBar != null) {
            			activity.seekBar.setProgress(0);
            		}
            		activity.setCurrentTime("0:00");
					break;
				case Stopped:
                	// onStop clears the seek bar reference, so it is looked up again before being
                	// reset.
                	if(activity.seekBar == null) {
	                    activity.seekBar =
	                            (SeekBar)activity.findViewById(R.id.seekbar);
                	}
                	
                	if(activity.seekBar != null) {
                		activity.seekBar.setProgress(0);
                	}
                	activity.setCurrentTime("0:00");

                	activity.updatePlayPauseButtons(false);
                	if(activity.timeBlinker != null && activity.timeCurrent != null) {
                		activity.timeBlinker.stop();
                    	activity.timeCurrent.setVisibility(View.VISIBLE);
            		}
            		
                	// A null or no-track title is kept; any other title is cleared, so a stopped
                	// player shows an empty title instead of the last track.
                	if(activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
                		// Stay the same
                	}
                	else {
                		activity.setTrackTitle("");
                	}
					break;
				case Playing:
	        		// updateSeekBar reads duration and position from the service and reschedules
	        		// the progress runnable while playing.
	        		activity.updateSeekBar();
                	activity.updatePlayPauseButtons(true);
                	if(activity.timeBlinker != null && activity.timeCurrent != null) {
                		activity.timeBlinker.stop();
                    	activity.timeCurrent.setVisibility(View.VISIBLE);
            		}
					break;
				case Paused:
                	activity.updatePlayPauseButtons(false);
					// Paused starts the blinker; the Preparing, Stopped and Playing cases stop it
					// again.
					if(activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
					break;
				default:
					break;
            	}

                // Reached for every parsed state, including those that fall to default, so the
                // rows redraw with the new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if(adapter != null) {
                	adapter.notifyDataSetChanged();
                }
        	}
        	else if("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            	// Position updates are dropped until the seek bar has been looked up; one seek
            	// value drives both the bar and the TimeFormatter label.
            	if(activity.seekBar != null) {
	            	int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
	                activity.seekBar.setProgress(seekPosition);
	                activity.setCurrentTime(TimeFormatter.format(seekPosition));
            	}
        	}
        	else if("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
        		// A missing or empty text shows the no-track string. A real text while the service
        		// is stopped becomes empty unless the current title is null or the no-track
        		// string, the same rule as in the Stopped case.
        		if(text == null || text.length() == 0) {
        			text = activity.getString(R.string.no_track);
        		}
        		else if(activity.audioService != null) {
        			if(activity.audioService.getState() == PlayerState.Stopped) {
	        			if(activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track))) {
	        				// Stay the same
	        			}
	        			else {
	        				text = "";
	        			}
        			}
        		}
        		activity.setTrackTitle(text);
        	}
        	else if("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to do.
            }
        	else if("com.dorvitor.english.broadcast.ERROR".equals(action)) {
        		String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
        		// A null message leaves the current title unchanged.
        		if(errorMessage != null) {
            		activity.setTrackTitle(errorMessage);
        		}
        	}
    	}
    }
}
