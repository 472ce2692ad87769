/*
 * Updates the owning activity's title, seek bar, current time and play/pause buttons from audio
 * service broadcasts, but only while the activity's playlist is the one the service is playing.
 * State changes switch the buttons and the blinking of the current time, and then redraw the list.
 * Position, now-playing text and error broadcasts update the seek bar, time text or title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives broadcasts from the AudioService to update the activity's UI.
 */
public class Audio63665$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63665 activity;
	public Audio63665$AudioServiceReceiver(Audio63665 activity) {
		this.activity = activity;
	}
	/**
	 * Handles the state, position, now-playing text and error broadcasts
	 * from the audio service while it plays the activity's playlist.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Broadcasts are ignored unless the service's playlist is the same playlist this activity
		// shows.
		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws if the state extra is missing or is not a PlayerState name.
				final PlayerState playerState = PlayerState.valueOf(state);
				switch (playerState) {
				case Preparing:
					if (activity.audioService != null){
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					Audio63665.showPlayPause(activity, true);
					Audio63665.stopBlinking(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					Audio63665.showCurrentTime(activity, "0:00");
					break;
				case Playing:
					activity.updateSeekBar();
					Audio63665.showPlayPause(activity, true);
					Audio63665.stopBlinking(activity);
					break;
				case Stopped:
					Audio63665.resetSeekBar(activity);
					Audio63665.showPlayPause(activity, false);
					Audio63665.stopBlinking(activity);
					if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				case Paused:
					Audio63665.showPlayPause(activity, false);
					// Paused shows the play button and blinks the time; Preparing, Playing and
					// Stopped stop the blinking.
					Audio63665.startBlinking(activity);
					break;
				default:
					break;
				}
				// The adapter is notified after every state change, including unlisted states that
				// fall to default.
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra(
							"com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					Audio63665.showCurrentTime(activity, Audio63665.formatTime(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no_track string.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped) {
					// While the service is stopped, a real title is blanked unless the status is
					// null or already no_track. For example, status "Song A" and incoming "Song B"
					// gives "".
					if (activity.statusText == null ||
							activity.statusText.equals(activity.getString(R.string.no_track))) {
						// Keep the text while stopped
					} else {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				final String desc = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// A missing error message leaves the title as it was.
				if (desc != null) {
					activity.setTrackTitle(desc);
				}
			}
		}

	} // onReceive()
} // class Audio63665$AudioServiceReceiver
