/*
 * Updates the audio activity's controls from audio service broadcasts, but only while the service
 * plays the activity's own playlist. State broadcasts set the play/pause buttons, seek bar,
 * blinking time and title, then notify the list adapter so rows redraw. Position broadcasts move
 * the seek bar and time text. Now-playing text and error broadcasts set the title. The receiver
 * reads and writes the activity's package-visible fields directly.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63657$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio63657 activity;
    
	public Audio63657$AudioServiceReceiver(Audio63657 audioactivity63657)
	{
        super();
		activity = audioactivity63657;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	final String action = intent.getAction();
    	
    	// Broadcasts arriving while the service holds some other playlist are ignored completely.
    	if (activity.isPlayingCurrentPlaylist())
    	{
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
			{
				// valueOf throws if the extra is missing or is not a PlayerState name.
				final PlayerState state = PlayerState.valueOf(intent.getStringExtra(
						"com.dorvitor.english.extra.STATE"));
				
				switch (state)
				{
				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					activity.updatePlayPauseButtons(true);
					activity.stopBlinking();

					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					
					activity.setCurrentTime("0:00");
					break;

				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopBlinking();

					// The title is blanked on stop unless it already shows the no-track text, so
					// that placeholder stays visible.
					if ((activity.statusText != null) &&
						!activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					
					break;

				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.stopBlinking();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.startBlinking();
					break;
					
				default:
					break;
				}
				
				// The cast assumes the list adapter is a BaseAdapter; notifying it makes rows
				// redraw with the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					// A missing position extra gives 0, which resets both the seek bar and the
					// time text.
					int seekPosition = intent.getIntExtra(
							"com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					String timeText = TimeFormatter.format(seekPosition);
					activity.setCurrentTime(timeText);
				}
			}
			else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				
				// Missing or empty text falls back to the no-track string. Non-empty text becomes
				// an empty title when the service is stopped and the title is not already the
				// placeholder, matching the Stopped case above.
				if ((trackTitle == null) || (trackTitle.length() == 0))
				{
					trackTitle = activity.getString(R.string.no_track);
				}
				else if ((activity.audioService != null) &&
						(activity.audioService.getState() == PlayerState.Stopped) &&
						(activity.statusText != null) &&
						!activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					trackTitle = "";
				}
				
				activity.setTrackTitle(trackTitle);
			}
			else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update for a track change.
			}
			else if ("com.dorvitor.english.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				
				if (errorMessage != null)
				{
					activity.setTrackTitle(errorMessage);
				}
			}
    	}
    }
}
