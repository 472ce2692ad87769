package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors AudioService broadcasts into the activity's seek bar, buttons and title.
 */
public class Audio63480$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63480 activity;

	public Audio63480$AudioServiceReceiver(final Audio63480 audio) {
		activity = audio;
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Get the action
		final String action = intent.getAction();

		// Every broadcast is ignored unless the service is playing this activity's playlist.
		// Without that check, another screen's playback would drive these controls.
		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				// Get the state extra
				final String stateString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or holds an unknown name.
				final PlayerState state = PlayerState.valueOf(stateString);

				switch (state) {
				case Preparing:
					// Set the status message
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					
					// The pause button appears while the track is still preparing, so a second tap
					// cannot start another play.
					activity.updatePlayPauseButtons(true);
					
					activity.stopBlinking();

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					
					activity.setCurrentTimeText("0:00");
					break;

				case Stopped:
					// Reset the seek bar to the beginning
					activity.resetSeekBar();
					
					activity.updatePlayPauseButtons(false);

					// Make sure the "current time" is visible
					activity.stopBlinking();

					// Set the status message
					if (activity.statusText != null && 
							activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
						activity.setTrackTitle("");
					}
					break;

				case Playing:
					// Update the seek bar and the play/pause state
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					
					// Show the current time TextView
					activity.stopBlinking();
					break;

				case Paused:
					activity.updatePlayPauseButtons(false);

					// Blink the current time while paused
					activity.startBlinking();
					break;

				default:
					break;
				};

				// Force a redraw
				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				// Rows are redrawn after every state change so per-row play indicators follow the
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				// Set the new position on the seekbar
				if (activity.seekBar != null) {
					final int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Get the text
				String nowPlaying = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				if (nowPlaying != null && nowPlaying.length() != 0) {
					// Don't display this if the stream is stopped and the content hasn't changed
					if (activity.audioService != null && 
							activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null && 
								activity.statusText.equals(activity.getString(R.string.no_track)) == false) {
							nowPlaying = "";
						}
					}
				} else {
					// Create a "generic" now playing text and show that instead.
					nowPlaying = activity.getString(R.string.no_track);
				}
				
				activity.setTrackTitle(nowPlaying);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do for a track change.
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (error != null) {
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
