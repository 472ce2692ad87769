/*
 * Turns player-service broadcasts into updates of the Audio63485 screen. onReceive acts only while
 * the service holds the activity's own playlist. It then picks a branch by action: state changes
 * set the play/pause buttons, the seek bar and the progress ticker, position updates move the seek
 * bar and time, and now-playing or error text sets the track title. The receiver reads and writes
 * the activity's package-visible fields (audioService, seekBar, statusText) directly. Because the
 * activity registers it without a handler, it runs on the main thread alongside the views it
 * changes.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receiver to get notifications from the Player Service about playback
 * start/stop/pause/progress.
 */
public class Audio63485$AudioServiceReceiver extends BroadcastReceiver 
{
	private final Audio63485		activity;

	public Audio63485$AudioServiceReceiver(Audio63485 activity)
	{
		this.activity = activity;
	}
	
	/*
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		String action = intent.getAction();

		// Broadcasts sent while the service plays some other playlist are dropped, so this
		// screen's controls never show another playlist's progress.
		if (activity.isServicePlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
		    	String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or names no PlayerState
				// constant.
				PlayerState state = PlayerState.valueOf(stateName);
				switch(state) {
				// The track is about to start, so the title is taken from the service and the time
				// is reset to 0:00 before any position arrives.
				case Preparing:
					{
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTicker();
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					}
				// The title is cleared unless it already shows the no_track text, which is kept.
				case Stopped:
					{
						activity.resetSeekBar();
						activity.updatePlayPauseButtons(false);
						activity.stopProgressTicker();
						if (activity.statusText != null && 
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					}
				// updateSeekBar reloads duration and position and, while playing, schedules the
				// next position refresh.
				case Playing:
					{
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopProgressTicker();
						break;
					}
				// The ticker runs only while paused; every other state stops it.
				case Paused:
					{
						activity.updatePlayPauseButtons(false);
						activity.startProgressTicker();
						break;
					}
				default:	
					break;
				}
				// Make sure tracks in list are up to date 
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) { 
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The same value drives both the seek bar and the formatted time, so the bar's
					// max (set by updateSeekBar from the duration) must use the same unit.
					int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Missing or empty text falls back to no_track. Otherwise, when the service is
				// stopped and the title shows something other than no_track, the new text is
				// replaced by an empty string.
				if (newText == null || newText.length() == 0) {
					newText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null &&
							!activity.statusText.equals(activity.getString(R.string.no_track))) {
							newText = "";
						}
					}
				}
				activity.setTrackTitle(newText);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on track change
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if (errorMsg != null) {
					activity.setTrackTitle(errorMsg);
				}
			}
		}
	}
}
