/*
 * Mirrors playback broadcasts from the audio service onto the owning activity's title, seek bar,
 * time text and play/pause buttons. It acts only while the service is playing the activity's own
 * playlist. A state change also redraws the list rows so their markers follow the player. The
 * receiver writes straight into the activity's package-visible fields (seekBar, statusText,
 * audioService) and helpers, so those members must stay non-private.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63676$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63676 activity;

	public Audio63676$AudioServiceReceiver(Audio63676 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast about another playlist is dropped whole, so the service playing some other
		// list never overwrites this screen's controls.
		if (activity.isPlayingThisPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlayerState constant; valueOf throws on anything
				// else.
				switch (PlayerState.valueOf(state)) {
					case Preparing:
						// audioService is null until the connection callback runs and again after
						// onDestroy, so each use is guarded.
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						// seekBar is nulled in the activity's onStop and found again lazily, so it
						// can be missing here.
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopTimeBlink();
						// A title that already shows the no-track string is kept; any other title
						// is blanked once playback stops.
						if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopTimeBlink();
						break;
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startTimeBlink();
						break;
					default:
						break;
				}
				// Runs after every state, unknown ones included, so each row can redraw its
				// playing or paused marker.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Non-empty text is still shown as an empty title while the service is stopped,
				// which matches the Stopped branch above. Null or empty text falls back to the
				// no-track string.
				if (text != null && text.length() != 0) {
					if (activity.audioService != null
						&& activity.audioService.getState() == PlayerState.Stopped
						&& activity.statusText != null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			} else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
