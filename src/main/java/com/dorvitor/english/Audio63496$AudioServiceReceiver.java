/*
 * Turns the audio service's broadcasts into updates on the owning Audio63496 screen, but only
 * while isPlayingPlaylist holds for it. A state change sets the play/pause buttons, the blinking
 * time label and the seek bar, then redraws the list rows. Position, now-playing text and error
 * broadcasts update the seek bar, the time label and the title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63496$AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Set once by the constructor; every branch reads and writes this activity's fields
		 * directly.
		 */
		final Audio63496 activity;

		public Audio63496$AudioServiceReceiver(Audio63496 activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent broadcastIntent) {

			String action = broadcastIntent.getAction();

			// Broadcasts about another playlist are dropped entirely, so the screen never shows
			// progress for a track it does not list.
			if (activity.isPlayingPlaylist()) {
				if ("com.dorvitor.english.broadcast.STATE_CHANGED"
						.equals(action)) {

					final String stateExtra = broadcastIntent
							.getStringExtra("com.dorvitor.english.extra.STATE");

					// valueOf throws if the extra is missing or names no PlayerState constant.
					final PlayerState newState = PlayerState.valueOf(stateExtra);

					switch (newState) {

					case Preparing:
						if (null != activity.audioService) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						} 
						Audio63496.setPlayingButtons(activity, true);
						Audio63496.stopBlinking(activity);

						if (null != activity.seekBar) {
							activity.seekBar.setProgress(0);
						}
						Audio63496.showCurrentTime(activity, "0:00");
						break;

					case Stopped:

						// The service was stopped. Blank out the seekbar
						// and stop the counter.
						Audio63496.resetSeekBar(activity);

						Audio63496.setPlayingButtons(activity, false);

						Audio63496.stopBlinking(activity);

						// The title is blanked only when it is not already the no_track text, so
						// that placeholder stays after a stop.
						if (null != activity.statusText && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;

					case Playing:
						Audio63496.isPlayingUpdateEnabled();

						activity.updateSeekBar();

						Audio63496.setPlayingButtons(activity, true);

						Audio63496.stopBlinking(activity);
						break;

					case Paused:

						Audio63496.setPlayingButtons(activity, false);

						// Blink the counter while paused
						Audio63496.startBlinking(activity);
						break;

					default:
						break;
					}

					// Every state broadcast redraws the list rows, whichever case ran.
					BaseAdapter adapter = (BaseAdapter) activity
							.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
						.equals(action)) {

					if (activity.seekBar != null) {
						// Position defaults to 0 when the extra is absent; it sets the seek bar
						// progress and, formatted, the time label.
						final int position = broadcastIntent.getIntExtra(
								"com.dorvitor.english.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						Audio63496.showCurrentTime(activity, Audio63496.formatTime(position));
					} else {
						Audio63496.isPositionLoggingEnabled();
					}

				} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {

					Audio63496.isNowPlayingUpdateEnabled();

					String nowPlayingText = broadcastIntent
							.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

					// A missing or empty text falls back to the no_track string, which the branch
					// below never blanks.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = activity.getString(R.string.no_track);
					} else {
						// Once stopped, clear the title unless it already
						// shows the "no track" text
						if (activity.audioService != null 
								&& activity.audioService.getState() == PlayerState.Stopped) {
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {

								nowPlayingText = "";
							}
						}
					}
					activity.setTrackTitle(nowPlayingText);

				} else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.dorvitor.english.broadcast.ERROR".equals(action)) {

					// Only the ERROR action reaches this branch; TRACK_CHANGED and any other
					// action do nothing. A missing message leaves the title unchanged.
					final String errorMessage = broadcastIntent
							.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						activity.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
