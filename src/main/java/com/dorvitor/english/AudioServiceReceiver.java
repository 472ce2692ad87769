/*
 * Turns player broadcasts into updates on Audio63639. State changes set the play and pause
 * buttons, the time blinker, the seek bar and the title, then redraw the rows. Position updates
 * move the seek bar and time, and now-playing text and error messages set the title. Every
 * broadcast is ignored unless the service holds this activity's playlist.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class AudioServiceReceiver extends BroadcastReceiver {
	final Audio63639 activity;

	public AudioServiceReceiver(Audio63639 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		
		action = intent.getAction();

		// The gate keeps events from another screen's playlist from changing this screen's
		// controls.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
		    	BaseAdapter adapter;
		    	PlayerState playerState;
		    	String playerStateName;

		    	playerStateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
		    	intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
		    	// valueOf throws when the STATE extra is missing or names no PlayerState.
		    	playerState = PlayerState.valueOf(playerStateName);
		    	
		    	switch (playerState) {
				case Paused:
					activity.updatePlayPauseButtons(false);

					// Paused starts the time blinker. Preparing, Stopped and Playing stop it,
					// but only when the time view exists.
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
					break;
				case Preparing:
		    		if (activity.audioService != null) {
		    			activity.setTrackTitle(activity.audioService.getNowPlayingText());
		    		}

		    		activity.updatePlayPauseButtons(true);

		    		if (activity.timeBlinker != null) {
		    			if (activity.currentTimeView != null) {
				    		activity.timeBlinker.stop();
		    				activity.currentTimeView.setVisibility(View.VISIBLE);
		    			}
		    		}

		    		if (activity.seekBar != null) {
			    		activity.seekBar.setProgress(0);
		    		}
		    		
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
		    		// onStop clears the cached seek bar, so Stopped looks it up again before
		    		// resetting it to 0.
		    		if (activity.seekBar == null) {
		    			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		    		}

		    		if (activity.seekBar != null) {
		    			activity.seekBar.setProgress(0);
		    		}
		    		
					activity.setCurrentTimeText("0:00");
					activity.updatePlayPauseButtons(false);
		    		
		    		if (activity.timeBlinker != null) {
		    			if (activity.currentTimeView != null) {
		    				activity.timeBlinker.stop();
		    				activity.currentTimeView.setVisibility(View.VISIBLE);
		    			}
		    		}

		    		// Clears the title unless it already shows the no_track placeholder, which
		    		// stays visible.
		    		if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
		    		activity.updateSeekBar();
    				activity.updatePlayPauseButtons(true);

		    		if (activity.timeBlinker != null) {
		    			if (activity.currentTimeView != null) {
		    				activity.timeBlinker.stop();
		    				activity.currentTimeView.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		break;
				default:
					break;
				}

		    	// Rows are redrawn after every state change, whichever branch ran.
		    	adapter = (BaseAdapter)activity.getListAdapter();

		    	if (adapter != null) {
			    	adapter.notifyDataSetChanged();
		    	}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				
				if (activity.seekBar != null) {
					seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText;
				
				nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no_track placeholder. When the service is stopped and a
				// real title is showing, new text is replaced by "" so no stale title appears.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				activity.setTrackTitle(nowPlayingText);
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage;
				
				errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
}
