/*
 * Updates the Audio63653 screen from AudioService broadcasts about player state, playback
 * position, now-playing text and errors. Every broadcast is ignored unless the screen's playlist
 * is the service queue, so a session running another playlist never changes this screen's
 * controls. The state handler sets the buttons, seek bar and time-label blinking, then redraws the
 * list rows.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

	public class Audio63653$AudioServiceReceiver extends BroadcastReceiver {
		
		final Audio63653 activity;
		
		public Audio63653$AudioServiceReceiver(Audio63653 activity) {
			super();
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (activity.isPlaylistPlaying()) // For broadcast messages, only update if in playlist mode
			{
				if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) 
				{
					String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE"); 
					intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0); // Ignored
				
					// valueOf throws IllegalArgumentException for a name that is not a PlayerState
					// constant, and NullPointerException when the extra is missing.
					PlayerState state = PlayerState.valueOf(stateName);
				
					switch (state)
					{
						// Preparing shows the pause button, reloads the title from the service and
						// rewinds the bar and the time label to zero before any position arrives.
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
							
							activity.setCurrentTimeText("0:00");				
							
							break;
						// Stopped rewinds the bar and shows play. The title is blanked unless it
						// already holds the no_track placeholder, which stays.
						case Stopped:
							activity.resetSeekBar();
							
							activity.updatePlayPauseButtons(false);
							
							activity.stopBlinking();
							
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							{
								activity.setTrackTitle("");
							}
							break;
						case Playing:
							// updateSeekBar also posts the next progress update while the service
							// reports playing.
							activity.updateSeekBar();
							
							activity.updatePlayPauseButtons(true);
							
							activity.stopBlinking();
							break;
						case Paused:
							activity.updatePlayPauseButtons(false);
							
							// Paused shows play and makes the current-time label blink until
							// another state stops it.
							activity.startBlinking();
							break;
						default:
							break;
					}
				
					// The rows are redrawn after every state change, so the list shows the new
					// state as well.
					BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}				
				}
				else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action))
				{
					if (activity.seekBar != null)
					{
						// The position uses the same units as the bar's maximum, which
						// updateSeekBar takes from the service duration; the label text comes from
						// TimeFormatter.
						int trackPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(trackPosition);
						activity.setCurrentTimeText(TimeFormatter.format(trackPosition));
					}
				}
				else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String statusText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

					if (statusText == null || statusText.length() == 0)
					{
						// Fall back to the default text
						statusText = activity.getString(R.string.no_track);
					}
					else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
							activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						// Don't show the now playing text when stopped
						statusText = "";
					}
					
					activity.setTrackTitle(statusText);
				}
				else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.dorvitor.english.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					// A broadcast without a message leaves the current title unchanged.
					if (errorMessage != null)
					{
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
