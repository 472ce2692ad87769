/*
 * Turns the playback service's broadcasts into screen updates on the activity. Player state drives
 * the play and pause buttons, the seek bar, the blinking current time and a list redraw; position
 * broadcasts move the seek bar, and text broadcasts set the track title. Every branch is skipped
 * unless the activity's playlist is the one the service holds, so broadcasts about another
 * playlist leave this screen alone.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Updates the activity's UI on receiving a broadcast from the audio service.
 */
public class Audio63630$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63630 activity;

	public Audio63630$AudioServiceReceiver(Audio63630 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;

		action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateStr = intent
						.getStringExtra("com.dorvitor.english.extra.STATE");

				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlayerState constant name; Enum.valueOf throws on
				// any other string, including null.
				switch (PlayerState.valueOf(stateStr)) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}

					Audio63630.setPlayPauseState(activity, true);
					Audio63630.stopBlinking(activity);

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					Audio63630.setCurrentTime(activity, "0:00");
					break;
				case Stopped:
					Audio63630.resetSeekBar(activity);
					Audio63630.setPlayPauseState(activity, false);
					Audio63630.stopBlinking(activity);

					// A title already showing the no-track text is kept. Any other title is
					// blanked once playback stops.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity
									.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				case Playing: {
					Audio63630.isPlaybackLogEnabled();
					activity.updateSeekBar();
					Audio63630.setPlayPauseState(activity, true);
					Audio63630.stopBlinking(activity);
					break;
				}
				// On pause the current time starts blinking, and the seek position is kept.
				case Paused:
					Audio63630.setPlayPauseState(activity, false);
					Audio63630.startBlinking(activity);
					break;
				default:
					break;
				}

				// Let the list redraw its rows for the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (activity.seekBar != null) {
					int newPos;

					newPos = intent.getIntExtra(
							"com.dorvitor.english.extra.SEEK_POSITION", 0);
					// Progress takes the raw SEEK_POSITION value, and the same value is formatted
					// for the current-time label, so the bar and the label always agree.
					activity.seekBar.setProgress(newPos);
					Audio63630.setCurrentTime(activity,
							Audio63630.formatTime(newPos));
				} else {
					Audio63630.isPositionLogEnabled();
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String title;

				Audio63630.isNowPlayingLogEnabled();
				title = intent
						.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes the no-track label. Otherwise, if the service is
				// stopped and a real title is showing, the title is cleared instead. For example,
				// the text "Lesson 2" arriving while stopped with statusText "Lesson 1" sets the
				// title to "".
				if (title == null || title.length() == 0) {
					title = activity.getString(R.string.no_track);
				} else if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity
								.getString(R.string.no_track))) {
					title = "";
				}

				activity.setTrackTitle(title);
			} else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String extra = intent
						.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");

				if (extra != null) {
					activity.setTrackTitle(extra);
				}
			}
		}
	}
}
