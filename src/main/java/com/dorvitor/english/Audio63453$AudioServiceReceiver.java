/*
 * Updates the activity's player controls from the audio service's broadcasts, but only while the
 * service is playing the playlist this activity shows. A state change sets the play/pause buttons,
 * the progress ticker, the seek bar and the title, and then redraws the list. A position change
 * moves the seek bar and the elapsed time. A new now-playing text or an error message replaces the
 * title. The receiver reads and writes the activity's package-visible fields directly, so it
 * depends on seekBar, statusText and audioService holding current values.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63453$AudioServiceReceiver extends BroadcastReceiver {

	final Audio63453 activity;
	
	public Audio63453$AudioServiceReceiver(Audio63453 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast that arrives while the service is on a different playlist is dropped with no
		// change to the screen.
		boolean isPlayingThisPlaylist = activity.isPlayingThisPlaylist();
		
		if (isPlayingThisPlaylist) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must hold the exact name of a PlayerState constant; valueOf
				// throws on null or on any other string.
				PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.dorvitor.english.extra.STATE"));
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				
				switch (state) {
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					activity.startProgressUpdates();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTime("0:00");
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					activity.stopProgressUpdates();
					// On stop the title is cleared only when it shows something other than the
					// no-track text; a null or no-track status stays as it is.
					if (!(activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track)))) {
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					activity.startProgressUpdates();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					activity.stopProgressUpdates();
					break;
				default:
					break;
				}
				
				// Whichever state branch ran, every row is redrawn afterwards.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing extra gives 0, so the bar goes back to its start and the elapsed
					// time is formatted from 0.
					int progress = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(progress);
					activity.setCurrentTime(TimeFormatter.format(progress));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				
				// Null or empty text falls back to the no-track string. Non-empty text is blanked
				// when the service is Stopped and the title shows something other than no-track,
				// which is the same rule as the Stopped branch above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && !(activity.statusText == null || activity.statusText.equals(activity.getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
