/*
 * Mirrors the audio service's playback broadcasts onto the owning activity's play and pause
 * buttons, seek bar, time text, track title and list rows. Nothing happens unless the activity
 * reports that the service holds the activity's own playlist, so events for another list never
 * reach this screen. A STATE_CHANGED broadcast is parsed into a PlayerState and picks one of four
 * UI updates, then the list is redrawn. POSITION_CHANGED moves the seek bar,
 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title. The receiver
 * reads and writes the activity's package-visible fields directly, such as seekBar, statusText and
 * audioService.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63490$AudioServiceReceiver extends BroadcastReceiver {

	final Audio63490 activity;
	
	public Audio63490$AudioServiceReceiver(Audio63490 activity) {
		this.activity = activity;
	}

	/**
	 * Turns the STATE extra into a PlayerState. A missing extra, or text that names no constant,
	 * yields null, and onReceive then drops the broadcast. The null check is needed because
	 * Enum.valueOf throws NullPointerException on null, which the catch would not handle.
	 */
	private static PlayerState parseState(String stateTxt) {
		if (stateTxt == null) {
			return null;
		}
		try {
			return PlayerState.valueOf(stateTxt);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// This guard covers every action below. isPlayingPlaylist is false when the activity has
		// no playlist, the service is not bound, or the service plays a different list.
		boolean playlistHasService = activity.isPlayingPlaylist();
		if (playlistHasService) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String stateTxt = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				PlayerState state = parseState(stateTxt);
				if (state == null) {
					return;
				}
				switch (state) {
					// Stopped puts the seek bar and time back to zero, shows the play button, and
					// makes the time text visible again.
					case Stopped:
						activity.resetSeekBar();
						activity.updatePlayControls(false);
						activity.stopBlinking();
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							// Reset if it isn't already showing the "no track" message
							activity.setTrackTitle("");
						}
						break;
					// Preparing takes the title from the service and zeroes the bar and time, so
					// the previous track's position is not shown while the new one loads.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayControls(true);
						activity.stopBlinking();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTimeText("0:00");
						break;
					// refreshSeekBar reads the new duration and position, and it schedules the
					// periodic progress update while the service is playing.
					case Playing:
						activity.refreshSeekBar();
						activity.updatePlayControls(true);
						activity.stopBlinking();
						break;
					// Paused makes the current-time text blink until a later state calls
					// stopBlinking.
					case Paused:
						activity.updatePlayControls(false);
						activity.startBlinking();
						break;
				}
				// Redraws the rows so their per-track state matches the service. The adapter is
				// assumed to be a BaseAdapter, and the cast fails otherwise.
				BaseAdapter adapter = ((BaseAdapter)activity.getListAdapter());
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				// Update playback position
				if (activity.seekBar != null) {
					// The position uses the same units as the seek bar's max, which refreshSeekBar
					// sets from the service's duration. A missing extra reads as 0.
					int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is replaced by the "no track" string, so the title is
				// never blank for that reason.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					// When the service is already stopped, new text is not shown. The title is
					// blanked instead, unless it already reads "no track".
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							// Reset if it isn't already showing the "no track" message
							nowPlayingText = "";
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				// Update the track title & status bar
				String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the current title as it is.
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
