/*
 * Updates the owning player screen from playback broadcasts, but only while the service's playlist
 * matches the screen's playlist. A state change sets the play/pause buttons, the seek bar, the
 * elapsed-time text and its blinker, then redraws the list so the rows follow the player.
 * Position, title and error broadcasts each touch a single view. All work goes through
 * package-visible fields and methods of the activity, which registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Broadcast receiver for audio playback service events.
 */
public class Audio63461$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63461 activity;
	
	public Audio63461$AudioServiceReceiver(Audio63461 activity) {
		super();
		
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Ignore events unless this screen's playlist is the one being played
		if (!activity.isPlayingThisPlaylist()) {
			return;
		}
		
		if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
			String stateValue = intent.getStringExtra("com.dorvitor.english.extra.STATE");
			@SuppressWarnings("unused")
			int playerType = intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
			// PlayerState.valueOf throws if the state extra is missing or names no constant, so
			// every STATE_CHANGED sender has to include a valid state name.
			PlayerState playerState = PlayerState.valueOf(stateValue);	

			switch (playerState) {
				case Preparing:
					if (activity.playerService != null) {
						activity.setTrackTitle(activity.playerService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					// Preparing, Stopped and Playing all stop the blinker and force the time view
					// visible so the time stays steady; only Paused starts the blinker.
					if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					
					activity.setCurrentTimeText("0:00");
					break;
					
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.timeBlinker != null) {
						activity.timeBlinker.start();
					}
					break;
					
				case Stopped:
					// The activity nulls seekBar in onStop, so it is looked up again here before
					// being reset to 0.
					if (activity.seekBar == null) {
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					
					activity.setCurrentTimeText("0:00");
					
					activity.updatePlayPauseButtons(false);
					if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it already shows the no_track text,
					// which is left in place.
					if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
					
				case Playing:
					activity.updateSeekBar();   // Displays track title and handles unbound service
					
					activity.updatePlayPauseButtons(true);
					if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
						activity.timeBlinker.stop();
						activity.currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
					
				default:
					break;
			}
			
			// The adapter is redrawn after every state broadcast, including states the switch
			// ignores, so row indicators always reflect the latest state.
			BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
			if (activity.seekBar != null) {
				// A missing position extra defaults to 0, which resets the bar and shows the
				// formatted zero time.
				int pos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(pos);
				activity.setCurrentTimeText(TimeFormatter.format(pos));
			}
		} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			String title = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
			// An empty or missing title falls back to no_track. A real title is blanked while the
			// service is Stopped and the screen is not showing no_track, which matches the Stopped
			// branch above.
			if ((title == null) || (title.length() == 0)) {
				title = activity.getString(R.string.no_track);
			} else {
				if ((activity.playerService != null)
						&& (activity.playerService.getState() == PlayerState.Stopped)) {
					if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						title = "";
					}
				}
			}
			activity.setTrackTitle(title);
		} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
		} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
			// Only a non-null message replaces the title; otherwise the current title stays.
			String msg = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
			if (msg != null) {
				activity.setTrackTitle(msg);
			}
		}
	}
}
