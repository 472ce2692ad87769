/*
 * Updates the Audio63675 screen from audio service broadcasts, but only while the activity's
 * current playlist is the one playing. State changes set the play/pause buttons, the seek bar, the
 * time text and the blinking of the paused time, then refresh the list so each row's icon matches.
 * Position broadcasts move the seek bar, and text and error broadcasts set the title. It reads and
 * writes the activity's fields (seekBar, timeBlinker, currentTimeView, statusText, audioService)
 * directly, so updates only show once the activity has set them.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Updates the UI as the audio service changes the state of the player.
 */
public class Audio63675$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * The action broadcast when the player changes state.
	 */
	public static final String STATE_CHANGED = "com.dorvitor.english.broadcast.STATE_CHANGED";

	/**
	 * The action broadcast when the now playing text changes.
	 */
	public static final String NOW_PLAYING_TEXT_CHANGED = "com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED";

	/**
	 * The action broadcast when the current position changes. The position is
	 * sent in the seek position extra.
	 */
	public static final String POSITION_CHANGED = "com.dorvitor.english.broadcast.POSITION_CHANGED";

	/**
	 * The action broadcast when the track changes.
	 */
	public static final String TRACK_CHANGED = "com.dorvitor.english.broadcast.TRACK_CHANGED";

	/**
	 * The action broadcast when there is an error while processing a request.
	 */
	public static final String ERROR = "com.dorvitor.english.broadcast.ERROR";

   /**
     * The activity that should receive the received messages.
     */
	final Audio63675 activity;
		
    /**
     * Keeps the activity so each handler can reach its views and its bound service.
     */
    public Audio63675$AudioServiceReceiver(Audio63675 activity) {
		this.activity = activity;
	}

	/**
     * Called when the service sends an update.
     * @param context The context in which the receiver is running.
     * @param intent The intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts arriving while another playlist plays are ignored entirely, so that playback
        // never moves this screen's seek bar, buttons or title.
        if (activity.isPlayingCurrentPlaylist()) {
            if (STATE_CHANGED.equals(action)) {
            	String playerStateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                PlayerState state = null;
            	if (playerStateName != null) {
                    // The extra carries an enum constant's name; valueOf throws
                    // IllegalArgumentException for a name matching no constant.
                    state = PlayerState.valueOf(playerStateName);
                }

            	switch (state) {
                case Preparing:
                	if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                	}

                	// Preparing shows the buttons as playing, resets the bar to 0 and stops any
                	// pause blinking, forcing the time visible so it is not left hidden mid-blink.
                	activity.updatePlayPauseButtons(true);
                	if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
                        activity.timeBlinker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                	}

                	if (activity.seekBar != null) {
                		activity.seekBar.setProgress(0);
                	}

                    activity.setCurrentTimeText("0:00");	                
                    break;

                case Stopped:
                	// Unlike the other states, Stopped looks the seek bar up again when the field
                	// is still null, so a stop can still reset it to 0.
                	if (activity.seekBar == null) {
        	    		activity.seekBar = ((SeekBar) activity.findViewById(R.id.seekbar));
        	    	}
        	    	if (activity.seekBar != null) {
        	    		activity.seekBar.setProgress(0);
        	    	}
                	activity.setCurrentTimeText("0:00");	                

                	activity.updatePlayPauseButtons(false);
                	if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
                        activity.timeBlinker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                	}

                	// The title is cleared only when the status is not already the "no track"
                	// text, so that message stays.
                	if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                	}                	
                	break;

                case Playing:
                	// Playing resyncs the seek bar through the activity instead of from an extra.
                	activity.updateSeekBar();
                	
                	activity.updatePlayPauseButtons(true);
                	if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
                        activity.timeBlinker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                	}

                	break;

                case Paused:
                	activity.updatePlayPauseButtons(false);
                	// Paused starts the blinker rather than stopping it, leaving the time view's
                	// visibility to the blinker.
                	if (activity.timeBlinker != null) {
                        activity.timeBlinker.start();
                	}
                	break;

                default:
                	break;
            	}
        		
            	// Update the list so the correct icon is showing
    	        BaseAdapter adapter = ((BaseAdapter) activity.getListAdapter());
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if (POSITION_CHANGED.equals(action)) {
            	if (activity.seekBar != null) {
            		// A missing extra gives 0, which moves the bar to the start and shows the
            		// formatted zero time.
            		int pos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
	                activity.seekBar.setProgress(pos);
	                activity.setCurrentTimeText(TimeFormatter.format(pos));
            	}
            }
            else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
            	String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            	// An absent or empty text falls back to the "no track" string.
            	if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
            		nowPlayingText = activity.getString(R.string.no_track);
            	}
            	else if (activity.audioService != null) {
            		PlayerState state = activity.audioService.getState();
            		// A real text is blanked while the service is Stopped, unless the title
            		// already reads "no track", matching the Stopped case above.
            		if ((state == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            			nowPlayingText = "";
            		}
            	}
            	activity.setTrackTitle(nowPlayingText);
            }
            else if (TRACK_CHANGED.equals(action)) {
            	// Nothing to update
            }
            else if (ERROR.equals(action)) {
                String errorText = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // Without a message extra the title is left as it is.
                if (errorText != null) {
                    activity.setTrackTitle(errorText);
                }                
            }
        }
    }
}
