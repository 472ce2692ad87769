/*
 * Turns playback broadcasts from the audio service into screen updates for the Audio63500 activity
 * it was built with. onReceive first checks isPlayingThisPlaylist, so broadcasts are dropped while
 * the service is on another playlist. The action string picks the branch. A state change redraws
 * the buttons, seek bar, time text and blinking, then asks the list adapter to redraw. A position
 * change moves the seek bar, and text changes and errors rewrite the track title. It reads and
 * writes the activity's package-private fields (seekBar, statusText, audioService) and calls its
 * static helpers, so those must stay reachable from this package.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * BroadcastReceiver for the result of an Audio Service message.
 */
public class Audio63500$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63500     activity;

    public Audio63500$AudioServiceReceiver(final Audio63500     activity) {
        super();
        
        this.activity = activity;
    }

	@Override
    public void onReceive(Context context, Intent intent) {
	    final String            action = intent.getAction();
	    
	    // Every branch sits under this test. While another playlist plays, nothing here reacts,
	    // not even an ERROR broadcast.
	    if (activity.isPlayingThisPlaylist()) {
    		if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
    		    String      stateText = intent.getStringExtra("com.dorvitor.english.extra.STATE");
    		    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
    		    
    		    // PlayerState.valueOf throws IllegalArgumentException for a name that is not a
    		    // constant, and NullPointerException when the STATE extra is absent.
    		    final PlayerState    state = PlayerState.valueOf(stateText);

                // set the view visibilities depending on whether we're preparing,
    			// playing or stopped
    			switch (state) {
                    case Preparing:
                        // The service is read into a local once, so the null check and the
                        // getNowPlayingText call use the same reference.
                        final AudioService  serviceObj = activity.audioService;

                        if (serviceObj != null) {
                            activity.setTrackTitle(serviceObj.getNowPlayingText());
                        }
                        
                        // Preparing already shows the Pause button, stops any blinking and zeroes
                        // the seek bar and time, so the controls look active before any position
                        // broadcast arrives.
                        Audio63500.updateButtons(activity, true);
                        Audio63500.stopBlinking(activity);

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        Audio63500.showCurrentTime(activity, "0:00");
                        break;

                    case Stopped:
                        // Stopped zeroes the bar through resetSeekBar, which also looks the bar up
                        // again if onStop had cleared the field.
                        Audio63500.resetSeekBar(activity);
                        Audio63500.updateButtons(activity, false);
                        Audio63500.stopBlinking(activity);
                        
                        // The title is blanked only when it is not already the no_track text, so
                        // that text survives a stop.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                       
                        break;

                    case Playing: {
                        // If the music play/pause state changes while we're currently alive,
                        // update the user interface.
                        activity.updateSeekBar();
                        Audio63500.updateButtons(activity, true);
                        Audio63500.stopBlinking(activity);
                        
                        break;
                    }

                    case Paused:
                        // Paused shows Play and starts the time text blinking; Playing and
                        // Preparing stop it again.
                        Audio63500.updateButtons(activity, false);
                        Audio63500.startBlinking(activity);
                        
                        break;
                       
                    default:
                       // no-op
    			}
    
                // This runs after every state, including the default case, so the list rows are
                // redrawn on each state broadcast.
                BaseAdapter     adapter = (BaseAdapter)activity.getListAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
    		} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
    			if (activity.seekBar != null) {
    			    // A missing SEEK_POSITION extra reads as 0, which puts both the bar and the
    			    // elapsed time at the start.
    			    int     seekPos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
    			    
    			    activity.seekBar.setProgress(seekPos);
    		        Audio63500.showCurrentTime(activity, Audio63500.formatTime(seekPos));
    			}
    		} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		    String      text = intent.getStringExtra(
    		                        "com.dorvitor.english.extra.NOW_PLAYING_TEXT");
    		    
    		    // A null or empty text is replaced by the no_track string. Otherwise, a stopped
    		    // service blanks the title unless it already reads no_track. With no service, the
    		    // text is shown as received.
    		    if (text == null || text.length() == 0) {
    		        text = activity.getString(R.string.no_track);
    		    } else if (activity.audioService != null) {
    		        final PlayerState       state = activity.audioService.getState();

                    // when stopped, clear the now-playing text unless it already shows "no track"
                    if (state == PlayerState.Stopped &&
                                activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
    		    }

                activity.setTrackTitle(text);
    		} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
    		} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
    		    String      errorMsg = intent.getStringExtra(
        		                "com.dorvitor.english.extra.ERROR_MESSAGE");
        		    
    		    // A broadcast without a message leaves the current title in place.
    		    if (errorMsg != null) {
    		        activity.setTrackTitle(errorMsg);
    		    }
            }
	    }
    }
}
