/*
 * Turns player-service broadcasts into updates of the activity's seek bar, time labels, play/pause
 * buttons, title and track list. Nothing happens unless the activity's playlist is the one the
 * service is playing, as reported by isPlayingPlaylist. A state change resets or refreshes the
 * controls and then redraws the list. Position, now-playing text and error broadcasts each touch
 * only the seek bar, time label or title. The receiver reads and writes the activity's
 * package-visible fields directly, and re-checks each view and the ticker for null because onStop
 * clears some of them.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63475$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor. Every handler reads and writes this activity's fields directly.
	 */
	final Audio63475 activity;

	public Audio63475$AudioServiceReceiver(Audio63475 audio) {
		super();
		activity = audio;
	}

	/**
	 * Converts the state extra to the enum. A missing extra, or a name such as "Foo" that is not a
	 * constant, makes valueOf throw; the exception is caught and null comes back, so the caller
	 * drops the broadcast.
	 */
	private static PlayerState parseState(String state) {
		if (state == null)
			return null;
		try {
			return PlayerState.valueOf(state);
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The gate is checked before the action is dispatched, so broadcasts about another
		// playlist change nothing here.
		boolean isActive = activity.isPlayingPlaylist();
		if (isActive) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				PlayerState playerState = parseState(intent.getStringExtra("com.dorvitor.english.extra.STATE"));
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				if (playerState == null)
					return;
				switch (playerState) {
					case Stopped:
						// onStop sets seekBar to null, so the view is looked up again before its
						// progress is reset.
						if (activity.seekBar == null)
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						// Stops the ticker that the Paused case starts and makes the current-time
						// label visible again.
						if (activity.progressTicker != null && activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless there is no status text or it
						// already shows the no-track message, which is kept.
						if (activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track)))
							;
						else
							activity.setTrackTitle("");
						break;

					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null && activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						activity.updatePlayPauseButtons(false);
						// Paused is the only state that starts the ticker. Stopped, Playing and
						// Preparing stop it.
						if (activity.progressTicker != null)
							activity.progressTicker.start();
						break;

					case Preparing:
						// A track being prepared shows the service's now-playing text and the
						// pause button, and its position starts at 0:00 until position broadcasts
						// arrive.
						if (activity.playerService != null)
							activity.setTrackTitle(activity.playerService.getNowPlayingText());
						activity.updatePlayPauseButtons(true);
						if (activity.progressTicker != null && activity.currentTimeView != null) {
							activity.progressTicker.stop();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setCurrentTime("0:00");
						break;

					default:
						break;
				}
				/// Update list to show track playback state
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				// The adapter is null until the activity's refreshList has installed one.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing position extra counts as 0. The same value moves the seek bar and,
					// once formatted, the time label, but neither changes while seekBar is null.
					int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track message. Non-empty text is blanked
				// while the service is stopped and the title is not the no-track message, which
				// matches the Stopped case above.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);
				else if (activity.playerService != null &&
					activity.playerService.getState() == PlayerState.Stopped &&
					activity.statusText != null &&
					!activity.statusText.equals(activity.getString(R.string.no_track))
				)
					text = "";
				activity.setTrackTitle(text);
			}
			else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title as it is.
				if (message != null)
					activity.setTrackTitle(message);
			}
		}
	}
}
