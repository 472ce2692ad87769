package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Notified by the audio service when the state of playback has changed in some way.
 */
public class Audio63501$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio63501 activity;
	
	public Audio63501$AudioServiceReceiver (Audio63501 activity)
	{
		super ();
		this.activity = activity;
	}
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		// Every broadcast is dropped unless the service is playing this activity's playlist, so
		// another screen's playback never changes this UI.
		String action = intent.getAction ();
		
		/* only handle intents when the service is playing this playlist */
		if (activity.isPlayingThisPlaylist ())
		{
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals (action))
			{
				PlayerState state;
				String stateName = intent.getStringExtra ("com.dorvitor.english.extra.STATE");
				
				
				// A missing or unknown STATE extra makes valueOf throw, so the sender must always
				// include a PlayerState name.
				state = PlayerState.valueOf (stateName);
				
				switch (state)
				{
				case Stopped:
					// The seek bar may not be looked up yet, or was dropped in onStop, so it is
					// found again here.
					if (activity.seekBar == null)
						activity.seekBar = (SeekBar) activity.findViewById (R.id.seekbar);
					
					if (activity.seekBar != null)
						activity.seekBar.setProgress (0);
						
					activity.setCurrentTime ("0:00");

					activity.updatePlayPauseButtons (false);
					
					/* stop the time display blinking */
					if (activity.timeBlinker != null && activity.currentTimeText != null)
					{
						activity.timeBlinker.stop ();
						activity.currentTimeText.setVisibility (View.VISIBLE);
					}
					
					/* clear the track title unless it is still empty or shows the prompt */
					if (activity.statusText == null || activity.statusText.equals (activity.getString (R.string.no_track)))
						/* don't do anything */;
					else
						activity.setTrackTitle ("");
					break;
						
				case Paused:
					activity.updatePlayPauseButtons (false);
					
					/* blink the time display while paused */
					if (activity.timeBlinker != null)
						activity.timeBlinker.start ();

					break;
						
				case Playing:
					/* requery the track data to refresh the duration */
					activity.updateSeekBar ();

					/* change the play button icon to show pause */
					activity.updatePlayPauseButtons (true);
					
					/* stop the time display blinking */
					if (activity.timeBlinker != null && activity.currentTimeText != null)
					{
						activity.timeBlinker.stop ();
						activity.currentTimeText.setVisibility (View.VISIBLE);
					}

					break;
					
				// Preparing already shows the pause button. It resets the time to 0:00 until the
				// Playing broadcast refreshes the seek bar.
				case Preparing:
					/* show the preparation message until the track starts playing */
					if (activity.audioService != null)
						activity.setTrackTitle (activity.audioService.getNowPlayingText ());

					activity.updatePlayPauseButtons (true);
					
					/* stop the time display blinking */
					if (activity.timeBlinker != null && activity.currentTimeText != null)
					{
						activity.timeBlinker.stop ();
						activity.currentTimeText.setVisibility (View.VISIBLE);
					}
					
					if (activity.seekBar != null)
						activity.seekBar.setProgress (0);
						
					activity.setCurrentTime ("0:00");
					
					break;
				}
				
				/* update the list adapter to show the now active track item */
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter ();
				
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals (action))
			{
				if (activity.seekBar != null)
				{
					int new_position = intent.getIntExtra ("com.dorvitor.english.extra.SEEK_POSITION", 0);
					
					activity.seekBar.setProgress (new_position);
					
					activity.setCurrentTime (TimeFormatter.format (new_position));
				}
			}
			else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals (action))
			{
				String nowPlayingText = intent.getStringExtra ("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track prompt. While stopped, any other text blanks the
				// title, unless the title is null or already the prompt.
				if (nowPlayingText == null || nowPlayingText.length () == 0)
					nowPlayingText = activity.getString (R.string.no_track);
				else if (activity.audioService != null && activity.audioService.getState () == PlayerState.Stopped)
				{
					/* when stopped, clear the text unless it is still empty or shows the prompt */
					if (activity.statusText != null && !activity.statusText.equals (activity.getString (R.string.no_track)))
						nowPlayingText = "";
				}
				
				activity.setTrackTitle (nowPlayingText);
			}
			else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else if ("com.dorvitor.english.broadcast.ERROR".equals (action))
			{
				String errorMessage = intent.getStringExtra ("com.dorvitor.english.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
					activity.setTrackTitle (errorMessage);
			}
		}
	}
}
