/*
 * Turns playback service broadcasts into updates of the activity's now-playing bar: the buttons,
 * seek bar, current time, track title and list rows. Each update goes through package-private
 * fields and helpers of Audio63624. Nothing happens unless the activity's playlist is the one the
 * service holds. The activity registers this receiver in onStart for these five actions and
 * unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63624$AudioServiceReceiver
	extends BroadcastReceiver
{
	final Audio63624 activity;
	
	public Audio63624$AudioServiceReceiver(Audio63624 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Evaluated once per broadcast. It is false while the service is unbound or the activity
		// has no playlist, and then the broadcast is dropped.
		boolean isPlayingPlaylist = activity.isPlayingPlaylist();

		// Ignore broadcasts while another playlist is playing.
		if (isPlayingPlaylist)
		{
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws for a null or unknown name, so the sender must put a
				// PlayerState name in the STATE extra.
				PlayerState playerState = PlayerState.valueOf(stateString);
				switch (playerState)
				{
					// A new track is starting: show its title and the pause button, with a solid
					// 0:00 shown before any position arrives.
					case Preparing:
					{
						if (activity.audioService != null)
						{
							String trackName = activity.audioService.getNowPlayingText();
							activity.setTrackTitle(trackName);
						}
						
						activity.updatePlayPauseButtons(true);
						
						activity.stopBlinking();
						
						if (activity.seekBar != null)
						{
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						activity.resetProgress();
						
						activity.updatePlayPauseButtons(false);
						
						activity.stopBlinking();

						// Clears the title unless it already holds the no_track text; statusText
						// mirrors the title because setTrackTitle stores both.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							activity.setTrackTitle("");
						}
						
						break;
					}
					case Playing:
					{
						activity.updateSeekBar();
						
						activity.updatePlayPauseButtons(true);
						
						activity.stopBlinking();
						break;
					}
					case Paused:
					{
						// Paused shows the play button and starts blinking the current time; every
						// other handled state stops the blink.
						activity.updatePlayPauseButtons(false);
						
						activity.startBlinking();
						
						break;
					}
					default:
						break;
				}

				// Redrawn after every state change, including unhandled ones, so the rows match
				// the new state.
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
					int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackTitle = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Null or empty text becomes no_track. Example: "X" arriving while the service is
				// Stopped and a real title is shown becomes an empty title.
				if (trackTitle != null && trackTitle.length() != 0)
				{
					// Once stopped, clear the text unless it already shows 'No track'.
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						trackTitle = "";
					}
				}
				else
				{
					trackTitle = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(trackTitle);
			}
			else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.dorvitor.english.broadcast.ERROR".equals(action))
			{
				String trackName = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (trackName != null)
				{
					activity.setTrackTitle(trackName);
				}
			}
		}
	}
}
