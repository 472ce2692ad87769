/*
 * Turns player broadcasts into updates on the audio list activity. State changes switch the play
 * and pause buttons, the time blinking and the progress display, position updates move the seek
 * bar and the current time, and now-playing text or error messages go to the title. Every
 * broadcast is ignored unless the service is playing the activity's own playlist, so news about
 * another list never touches this screen. The receiver reads and writes the activity's
 * package-private fields directly, and it receives only while the activity keeps it registered
 * between onStart and onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63464$AudioServiceReceiver extends BroadcastReceiver {			
	final Audio63464 activity;
	public Audio63464$AudioServiceReceiver(Audio63464 audio63464) {
		this.activity = audio63464;
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This check comes first, so none of the actions below run while the service holds a
		// different playlist.
		if (activity.isPlayingCurrentPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateString = intent
						.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// valueOf needs the exact enum name, so a missing STATE extra or an unknown name
				// throws here.
				PlayerState playerState = PlayerState
						.valueOf(playerStateString);
				switch (playerState) {
					case Stopped: {
						activity.resetProgress();
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						// After a stop the title is cleared, unless it already shows the no_track
						// text.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}
					case Preparing: {
						// The service's now-playing text is used as soon as preparation starts,
						// and the position is reset to 0:00.
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.startBlinking();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setTimeCurrent("0:00");
						break;
					}
					case Playing: {
						activity.updatePlaybackUi();
						activity.updatePlayPauseButtons(true);
						activity.startBlinking();
						break;
					}
					case Paused: {
						activity.updatePlayPauseButtons(false);
						activity.stopBlinking();
						break;
					}
				}

				// Trigger redraw on the audio list activity in case we need
				// to mark the new track as now playing
				BaseAdapter a = (BaseAdapter) activity.getListAdapter();
				if (a != null) {
					a.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (activity.seekBar != null) {
					int currentTrackTime = intent.getIntExtra(
							"com.dorvitor.english.extra.SEEK_POSITION", 0);
					// The raw position goes straight to the seek bar, whose maximum
					// updatePlaybackUi set from the service duration, so both must be in the same
					// unit.
					activity.seekBar.setProgress(currentTrackTime);
					activity.setTimeCurrent(TimeFormatter.format(currentTrackTime));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text =
					intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked while the service is
				// stopped, which keeps the title consistent with the Stopped case above.
				if (text == null || text.length() == 0) {
					text = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped &&
						activity.statusText != null &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				activity.setTrackTitle(text);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			    
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
			    String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
			    // An error broadcast with no message leaves the title unchanged.
			    if (message != null) {
			        String error = message;
			        activity.setTrackTitle(error);
			    }
			}
		}
	}
}
