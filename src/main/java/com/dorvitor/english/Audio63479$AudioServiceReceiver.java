/*
 * Turns the audio service's broadcasts into updates of the activity's title, seek bar, time label,
 * play and pause buttons and progress ticker. A broadcast is acted on only while the activity's
 * playlist has the same identity as the service's playlist. A state change is handled by
 * PlayerState, and the list is then redrawn. Position changes move the seek bar and time label.
 * Now-playing text sets the title, and errors with a message set the title. Track-change
 * broadcasts are received but change nothing.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63479$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The activity whose views, service reference and helper methods every branch reads and
	 * updates. It is fixed at construction.
	 */
	final Audio63479 activity;

	public Audio63479$AudioServiceReceiver(Audio63479 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Without this check, a service playing another list could move this screen's seek bar or
		// overwrite its title.
		if (activity.isServicePlayingPlaylist()) {
    		if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
    		    String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
    		    intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the STATE extra must carry
                // the exact name of a PlayerState constant.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                // Preparing resets the position to 0:00 and shows the pause button. The check
                // above guarantees the service holds this playlist.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    break;
                // Paused shows the play button and starts the progress ticker, which stopBlinking
                // ends again.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startBlinking();
                    break;
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopBlinking();
                    // The title is blanked on Stop only when it does not already show the no-track
                    // text, so that message stays visible.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // The list rows are redrawn after every state, including states that reach the
                // default branch.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The SEEK_POSITION extra, 0 when absent, sets both the seek bar and the
                    // elapsed-time label. Nothing happens before the seek bar has been looked up.
                    int currentPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(currentPosition);
                    activity.setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track string. Non-empty text becomes
                // an empty title when the service reports Stopped and the title is not already the
                // no-track string, so a title sent after Stop leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    PlayerState state = activity.audioService.getState();
                    if (state == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // An error without a message leaves the title as it was.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
		}
	}
	
}
