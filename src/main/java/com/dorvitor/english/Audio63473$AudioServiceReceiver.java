/*
 * Turns AudioService broadcasts into updates of the list activity's controls. Each broadcast is
 * ignored unless the service is playing the activity's own playlist. STATE_CHANGED drives the play
 * and pause buttons, the seek bar, the time display and the title, then redraws the list rows.
 * POSITION_CHANGED moves the seek bar and the time, NOW_PLAYING_TEXT_CHANGED sets the title, and
 * ERROR shows the error message as the title. The receiver reads and writes the activity's fields
 * directly, so it acts on whatever that activity holds when the broadcast arrives.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63473$AudioServiceReceiver extends
		BroadcastReceiver {

	final Audio63473 activity;

	public Audio63473$AudioServiceReceiver(
			Audio63473 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Audio63473 activity = this.activity;
		// Broadcasts about another playlist are dropped, so this screen never shows the state of a
		// list it isn't displaying.
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED"
					.equals(action)) {
				String stateString = intent
						.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the STATE extra is missing or names no PlayerState
				// constant, so every STATE_CHANGED broadcast has to carry a valid name.
				PlayerState state = PlayerState
						.valueOf(stateString);
				switch (state) {
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.showCurrentTime();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.blinkCurrentTime();
					break;

				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.showCurrentTime();

					// Stopped blanks the title, unless the title already shows the no_track text,
					// which is left in place.
					if (activity.statusText != null
							&& !activity.statusText
									.equals(activity
											.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;

				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.showCurrentTime();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;

				default:
					break;
				}

				// Rows are redrawn after every state change so the adapter rebuilds its views for
				// the playlist's new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
					.equals(action)) {

				if (activity.seekBar != null) {
					int seekPosition = intent
							.getIntExtra(
									"com.dorvitor.english.extra.SEEK_POSITION",
									0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormatter
							.format(seekPosition));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {

				String track = intent
						.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to no_track. A real text is replaced by an
				// empty title while the service is stopped and the title isn't already no_track,
				// which matches what the Stopped case does.
				if (track == null || track.length() == 0) {
					track = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null
							&& activity.audioService
									.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText
									.equals(activity
											.getString(R.string.no_track))) {
						track = "";
					}
				}
				activity.setTrackTitle(track);
			} else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
