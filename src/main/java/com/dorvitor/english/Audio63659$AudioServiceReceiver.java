/*
 * Turns broadcasts from the audio playback service into updates of the owning Audio63659 screen:
 * play and pause buttons, seek bar, elapsed time and track title. A broadcast is acted on only
 * when the activity holds a playlist that isSamePlaylist matches against the service's, so events
 * about another screen's playlist leave this one untouched. State changes arrive as an enum name
 * string, which is parsed leniently and dropped when unknown. Position, now-playing text and error
 * broadcasts each write one piece of the UI directly through the activity's package-visible fields
 * and helpers. The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Broadcast receiver that handles updates and interactions
 * from the AudioService.
 */
public class Audio63659$AudioServiceReceiver
	extends BroadcastReceiver {
	
	/**
	 * Activity whose views and service reference are updated; set once in the constructor and used
	 * without null checks, so a receiver must always be built with one.
	 */
	final Audio63659 activity;
	
	/**
	 * Constructor
	 */
	public Audio63659$AudioServiceReceiver(
		final Audio63659 activity) {
		super();
		this.activity = activity;
	}
	
    @Override
	public void onReceive(
		final Context context, final Intent intent) {
    	String action =
    		intent.getAction();
    	// Gate for every action: isPlayingPlaylist needs a bound service and a playlist matching
    	// the service's, so while the service is unbound all broadcasts are dropped.
    	if (activity.isPlayingPlaylist()
    		&& activity.playlist != null) {
        	if ("com.dorvitor.english.broadcast.STATE_CHANGED"
        		.equals(action)) {
        		String playerState =
        			intent.getStringExtra(
        			"com.dorvitor.english.extra.STATE");
        		intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
        		// A missing or unrecognised state name gives null, and the broadcast is dropped
        		// before the UI or the list adapter are touched.
        		PlayerState state = parsePlayerState(playerState);
        		if (state == null) {
        			return;
        		}
    			switch (state) {
    			// A track is loading: show its title from the service, switch to the pause button,
    			// and reset seek bar and elapsed time to zero.
    			case Preparing: {
    	        	if (activity.audioService != null) {
    	        		activity.setTrackTitle(
        					activity.audioService.getNowPlayingText());
    	        	}
    	        	activity.updatePlayPauseButtons(true);
    				if (activity.timeBlinker != null
    					&& activity.currentTimeView != null) {
	    				// The ticker is stopped and the time view then forced visible, so the time
	    				// is shown whatever visibility the ticker left behind.
	    				activity.timeBlinker.stop();
	    				activity.currentTimeView.setVisibility(View.VISIBLE);
    				}
    				if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
    				}
    				activity.setCurrentTimeText("0:00");
    			}
    			break;
    			case Stopped: {
    				// onStop sets seekBar to null, so it may need to be found again here before it
    				// can be reset.
    				if (activity.seekBar == null) {
    					// Attempt to recover the reference
    					activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
    				}
    				if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
    				}
    				activity.setCurrentTimeText("0:00");
    				activity.updatePlayPauseButtons(false);
    				if (activity.timeBlinker != null
    					&& activity.currentTimeView != null) {
	    				activity.timeBlinker.stop();
	    				activity.currentTimeView.setVisibility(View.VISIBLE);
    				}
    				// The title is blanked only when something other than the no-track message is
    				// showing; that message is left in place after a stop.
    				if (activity.statusText != null
    						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
    					activity.setTrackTitle("");
    				}
    			}
    			break;
    			case Playing: {
    				// updateSeekBar re-reads duration and position from the service and, while it
    				// is playing, schedules the periodic seek updater.
    				activity.updateSeekBar();
    				activity.updatePlayPauseButtons(true);
    				if (activity.timeBlinker != null
    					&& activity.currentTimeView != null) {
		        		activity.timeBlinker.stop();
	    				activity.currentTimeView.setVisibility(View.VISIBLE);
    				}
    			} break;
    			case Paused: {
    				activity.updatePlayPauseButtons(false);
    				// Paused is the only state that starts the ticker; Preparing, Stopped and
    				// Playing all stop it.
    				if (activity.timeBlinker != null) {
		        		activity.timeBlinker.start();
    				}
    			} break;
        		default:
        			break;
        		}
            	// Every parsed state change asks the list to redraw its rows from the playlist's
            	// current data.
            	BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
	        	// A missing position extra counts as 0, which resets both the bar and the elapsed
	        	// text.
	        	if (activity.seekBar != null) {
		        	int pos = intent.getIntExtra(
	        			"com.dorvitor.english.extra.SEEK_POSITION", 0);
	    			activity.seekBar.setProgress(pos);
	    			activity.setCurrentTimeText(
	    				TimeFormatter.format(pos));
	        	}
        	} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String nowPlayingText =
        			intent.getStringExtra(
        			"com.dorvitor.english.extra.NOW_PLAYING_TEXT");
        		// Empty or missing text shows the no-track message. Otherwise, if the service is
        		// stopped and a non-default title is up, the title is blanked instead of replaced,
        		// matching the clearing done for the Stopped state.
        		if (nowPlayingText == null
        			|| nowPlayingText.length() == 0) {
        			nowPlayingText = activity.getString(R.string.no_track);
    			} else {
    			    if (activity.audioService != null
    			    		&& activity.audioService.getState() == PlayerState.Stopped
    			    		&& activity.statusText != null
    			    		&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
    			        nowPlayingText = "";
    			    }
    			}
        		activity.setTrackTitle(nowPlayingText);
        	} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to do
        	} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
        		String errorMessage =
        			intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
        		// Only a non-null message replaces the title; without one the current text stays.
        		if (errorMessage != null) {
        			activity.setTrackTitle(errorMessage);
        		}
        	}
    	}
    }

    /**
     * Maps an enum name to PlayerState, returning null for a null or unmatched name instead of
     * letting valueOf throw.
     */
    private static PlayerState parsePlayerState(String name) {
    	if (name == null) {
    		return null;
    	}
    	try {
    		return PlayerState.valueOf(name);
    	} catch (IllegalArgumentException e) {
    		return null;
    	}
    }

}
