/*
 * Turns the player service's broadcasts into screen updates on an Audio63672 activity, and acts
 * only while the service holds the activity's track list. State changes drive the seek bar, the
 * play and pause buttons, the time blink and the list rows. Position, now-playing text and error
 * broadcasts update the seek bar, the current time and the title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63672$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio63672 activity;

	public Audio63672$AudioServiceReceiver(Audio63672 activ)
	{
		activity = activ;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // isPlaylistPlaying only compares track lists, so broadcasts about another playlist are
        // dropped here, errors included.
        boolean isPlaying = activity.isPlaylistPlaying();
        
        if (!isPlaying)
        {
        	return;
        }
        
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
        {
			String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");

			intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

        	PlayerState playerState = PlayerState.valueOf(state);
			switch (playerState)
			{
			// A new track resets progress and time to zero and takes its title from the service,
			// before any POSITION_CHANGED arrives.
			case Preparing:
				
				if (activity.audioService != null)
				{
	            	activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}
            	activity.updatePlayPauseButtons(true);
            	activity.stopProgressBlink();
            	if (activity.seekBar != null)
            	{
            		activity.seekBar.setProgress(0);
            	}
        		activity.setCurrentTime("0:00");
				break;
				
			case Playing:
            	activity.updateSeekBar();
            	activity.updatePlayPauseButtons(true);
            	activity.stopProgressBlink();
				break;
			
			case Paused:
            	activity.updatePlayPauseButtons(false);
            	activity.startProgressBlink();
				break;
				
			// The title is cleared when the player stops, unless it already shows the no_track
			// text.
			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayPauseButtons(false);
            	activity.stopProgressBlink();
            	if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
            	{
					activity.setTrackTitle(""); // Clears the title
            	}
				break;
				
			default:
				break;
			}
        	
        	// Rows are redrawn after every state broadcast, so each row reflects the new player
        	// state.
        	BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
    		if (adapter != null)
    		{
    			adapter.notifyDataSetChanged();
    		}
        }
        else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action))
        {
        	if (activity.seekBar != null)
        	{
				// The value serves as seek bar progress and, formatted, as the current time, so it
				// shares units with the duration that updateSeekBar sets as the max.
				int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(seekPosition);
        		activity.setCurrentTime(TimeFormatter.format(seekPosition));
        	}
        }
        else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
        	String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
        	// Empty text shows no_track. Non-empty text is blanked while the service is stopped
        	// and a real title is still shown, so a stopped player does not bring an old title
        	// back.
        	if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
        	{
        		nowPlayingText = activity.getString(R.string.no_track);
        	}
        	else
        	{
            	if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) &&
            		((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))))
            	{
					nowPlayingText = "";
            	}
        	}
        	
			activity.setTrackTitle(nowPlayingText);
        }
        else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.dorvitor.english.broadcast.ERROR".equals(action))
        {
            String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            // A null message leaves the title as it is.
            if (errorMessage != null)
            {
				activity.setTrackTitle(errorMessage);
            }
        }
    }
}
