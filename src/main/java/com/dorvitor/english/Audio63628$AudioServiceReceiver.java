/*
 * Turns broadcasts from the audio playback service into updates on the Audio63628 screen passed to
 * its constructor. Every action is ignored unless that screen's playlist is the one the service
 * holds, so playback of another playlist never changes this UI. State changes drive the seek bar,
 * play/pause buttons, progress ticker and title, then redraw the track list. Position,
 * now-playing-text and error broadcasts update the seek bar, current time and title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This class is responsible for receiving messages from the audio playback
 * service.
 */
public class Audio63628$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Fixed at construction; every update goes through this screen's fields and its static
	 * helpers.
	 */
	final Audio63628 activity;

	public Audio63628$AudioServiceReceiver(Audio63628 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Checked on each broadcast, because the service can change playlists while this receiver
		// stays registered.
		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// PlayerState.valueOf throws if the STATE extra is missing or is not a constant
				// name, so the sender must always include a valid state.
				switch (PlayerState.valueOf(stateName)) {
				case Stopped:
					Audio63628.resetSeekBar(activity);
					Audio63628.refreshPlayPauseButtons(activity, false);
					Audio63628.stopProgressTicker(activity);
					// Leaves the "no track" message in place; any other title is cleared once
					// playback stops.
					if ((activity.statusText != null)
							&& (activity.statusText.equals(activity
									.getString(R.string.no_track)) == false)) {
						// Clear the Now Playing text
						activity.setTrackTitle("");
					}
					break;
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					// Passing true shows the pause button, since the gate above has already shown
					// that this playlist is on the service.
					Audio63628.refreshPlayPauseButtons(activity, true);
					Audio63628.stopProgressTicker(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Audio63628.showCurrentTime(activity, "0:00");
					break;
				case Playing:
					Audio63628.isPlayingUpdateEnabled();
					// Pulls duration and position from the service and schedules the one-second
					// progress update.
					activity.updatePlaybackUi();
					Audio63628.refreshPlayPauseButtons(activity, true);
					Audio63628.stopProgressTicker(activity);
					break;
				case Paused:
					Audio63628.refreshPlayPauseButtons(activity, false);
					// The ticker runs only in the paused state; Stopped, Preparing and Playing all
					// stop it.
					Audio63628.startProgressTicker(activity);
					break;
				default:
					break;
				}
				// Redraws the rows so per-track state indicators follow the new player state.
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition = intent
							.getIntExtra(
									"com.dorvitor.english.extra.SEEK_POSITION",
									0);
					// The position is in milliseconds and serves both as seek-bar progress and as
					// the formatted current time; a missing extra resets both to zero.
					activity.seekBar.setProgress(seekPosition);
					Audio63628.showCurrentTime(activity, Audio63628
							.formatTime(seekPosition));
				} else {
					Audio63628.isPositionFallbackEnabled();
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Audio63628.isNowPlayingUpdateEnabled();
				String trackTitle = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the "no track" string. A real text is blanked
				// instead when the service has stopped and the title is not already that string.
				if ((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = activity.getString(R.string.no_track);
				} else if ((activity.audioService != null)
						&& (activity.audioService.getState() == PlayerState.Stopped)
						&& (activity.statusText != null)
						&& (activity.statusText
								.equals(activity.getString(R.string.no_track)) == false)) {
					// Stream stopped: clear the current track name
					trackTitle = "";
				}
				activity.setTrackTitle(trackTitle);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// An error without a message leaves the title unchanged.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
