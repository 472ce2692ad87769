/*
 * Keeps the activity's playback controls in step with the audio service by reacting to its
 * broadcasts, and only while the activity's playlist is the one the service holds. State changes
 * switch the Play and Pause buttons, start or stop the seek updater and reset the seek bar.
 * Position broadcasts move the seek bar and the current time. Now-playing text and error
 * broadcasts replace the track title. After each state change the list adapter is told to redraw,
 * so the rows show the new player state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives notices from the AudioService when its playback state changes (started, paused, stopped,
 * etc.). It allows the UI to keep in synch with it.
 */
public class Audio63457$AudioServiceReceiver extends BroadcastReceiver
{
	/** The activity that will receive the broadcasts */
	final Audio63457 activity;
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param a The activity that will receive the broadcasts
	 */
	public Audio63457$AudioServiceReceiver(Audio63457 a) {
		super();
		
		activity = a;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		// Broadcasts that arrive while the service plays some other playlist are dropped entirely,
		// so this activity's controls never show another list's playback.
		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String name = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				
				// The extra must hold the exact name of a PlayerState constant; valueOf throws
				// IllegalArgumentException for any other string.
				PlayerState state = PlayerState.valueOf(name);
				
				switch (state) {
				// A new track is starting, so the bar and the time restart at zero and Pause is
				// shown before playback actually begins.
				case Preparing:
				{
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);

					activity.startSeekUpdater();

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					activity.setCurrentTimeText("0:00");
				}
					break;
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);

					activity.startSeekUpdater();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					
					activity.stopSeekUpdater();
					break;
				case Stopped:
					activity.resetSeekBar();
					activity.updatePlayPauseButtons(false);
					
					activity.stopSeekUpdater();
					
					// Clears the status text unless it is the "no track" text.
					if ((activity.statusText != null) &&
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				
				// The cast assumes the list adapter extends BaseAdapter; redrawing the rows lets
				// each one reflect the new player state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int seekPosition =
							intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);

					activity.seekBar.setProgress(seekPosition);
					
					activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				
				if ((text == null) || (text.length() == 0)) {
					text = activity.getString(R.string.no_track);
				}
				else {
					// While the service is stopped, a real track title is replaced by an empty
					// title, matching the Stopped case above; the no_track text is kept.
					if ((activity.audioService != null) &&
							(activity.audioService.getState() == PlayerState.Stopped) &&
							(activity.statusText != null) &&
							!activity.statusText.equals(
									activity.getString(R.string.no_track))) {
						text = "";
					}
				}
				
				activity.setTrackTitle(text);
			}
			else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				
				if (text != null) {
					activity.setTrackTitle(text);
				}
			}
		}
	}
}
