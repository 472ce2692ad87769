/*
 * Updates the owning Audio63487 screen from the audio service's broadcasts. State changes switch
 * the play and pause buttons, the seek bar, the blinking of the current time and the track title.
 * Position broadcasts move the seek bar and time text, and now-playing text and error broadcasts
 * set the title. Every broadcast is dropped unless the activity's playlist is the one the service
 * holds. The activity registers this receiver in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives updates from audio player, so the activity can refresh
 * what it shows ("now playing" text, position, etc.).
 */
public class Audio63487$AudioServiceReceiver extends BroadcastReceiver
{
	/**
	 * Screen whose fields and views each broadcast updates; fixed at construction.
	 */
	final Audio63487 activity;

	public Audio63487$AudioServiceReceiver(Audio63487 activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		// A service busy with another playlist must not move this screen's seek bar or title, so
		// every action, errors included, is ignored in that case.
		if (!activity.isPlayingThisPlaylist())
		{
			return;
		}

		if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
		{
			String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
			// valueOf throws if the extra is missing or is not the name of a PlayerState constant.
			PlayerState state = PlayerState.valueOf(stateName);

			switch (state)
			{
			// A new track is being prepared: show its title, and start the bar and time at zero
			// because the old position no longer applies.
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

				activity.setCurrentTimeText("0:00");
				break;

			case Playing:
				activity.updateSeekBar();
				activity.updatePlayPauseButtons(true);
				activity.stopProgressBlink();
				break;

			// Paused keeps the position but blinks the current time as a cue.
			case Paused:
				activity.updatePlayPauseButtons(false);
				activity.startProgressBlink();
				break;

			case Stopped:
				activity.resetSeekBar();
				activity.updatePlayPauseButtons(false);
				activity.stopProgressBlink();

				// Blanks the title on stop, unless it already shows the no_track text.
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					activity.setTrackTitle("");
				}
				break;

			default:
				break;
			}

			// Redraws the rows after any state change so they match the new state.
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
				// Position in the seek bar's own units, also formatted for the time text; 0 when
				// the extra is missing.
				int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);

				activity.seekBar.setProgress(position);
				activity.setCurrentTimeText(TimeFormatter.format(position));
			}
		}
		else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		{
			String statusText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

			// Empty text becomes the no_track text. Non-empty text is blanked while the service is
			// stopped unless the title already reads no_track, so a stopped player shows either
			// no_track or nothing.
			if (statusText == null || statusText.length() == 0)
			{
				statusText = activity.getString(R.string.no_track);
			}
			else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped)
			{
				if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					statusText = "";
				}
			}

			activity.setTrackTitle(statusText);
		}
		else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action))
		{
			// Nothing to update when the track changes.
		}
		else if ("com.dorvitor.english.broadcast.ERROR".equals(action))
		{
			String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");

			// A broadcast without a message leaves the title unchanged.
			if (message != null)
			{
				activity.setTrackTitle(message);
			}
		}
	}
}
