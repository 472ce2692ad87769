/*
 * Turns the audio service's broadcasts into screen updates on the owning activity. A broadcast is
 * acted on only while the activity's playlist is the one the service holds. State changes reset or
 * refresh the seek bar, the time label, the play and pause buttons and the time blinker, and then
 * redraw the list. Position, now-playing text and error broadcasts each update one part of the
 * display. The receiver reads and writes the activity's package-visible fields directly, so those
 * fields are state shared by both classes.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63491$AudioServiceReceiver extends BroadcastReceiver {

	final Audio63491 activity;

	public Audio63491$AudioServiceReceiver(Audio63491 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		// Skipping every action when another playlist owns the service keeps that playlist's
		// events off this screen.
		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				// valueOf needs the STATE extra to name a PlayerState constant exactly, and it
				// throws on any other name or on null.
				switch (PlayerState.valueOf(playerState)) {
					case Stopped:
						// onStop clears the field, so the view is looked up again here before the
						// progress is reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
						}
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
				
						if (activity.timeBlinker != null && activity.timeCurrentView != null) {
				  		    activity.timeBlinker.stop();
				  		    activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
				
						// The title is cleared only when it shows something other than the
						// no-track placeholder, so the placeholder stays after a stop.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					case Playing:
						// updateSeekBar also sets the bar's maximum and posts the one-second
						// progress runnable while the service is playing.
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
				
						if (activity.timeBlinker != null && activity.timeCurrentView != null) {
				  		    activity.timeBlinker.stop();
				  		    activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}
						
						// Preparing shows the pause button just as Playing does, but the position
						// resets to 0:00 for the new track.
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.timeCurrentView != null) {
				  		    activity.timeBlinker.stop();
				  		    activity.timeCurrentView.setVisibility(View.VISIBLE);
						}
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						activity.setCurrentTime("0:00");
						break;
					case Paused:
						
						activity.updatePlayPauseButtons(false);
						// Paused is the only state that starts the blinker; every other handled
						// state stops it and makes the time label visible.
						if (activity.timeBlinker != null) {
							activity.timeBlinker.start();
						}
						break;
					default:
						break;
				}
			
				// Every state broadcast redraws the list, so rows built from the playlist show the
				// new player state.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar field is null; the value uses
				// the same units as the bar's maximum, which updateSeekBar takes from getDuration.
				if (activity.seekBar != null) {
					int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked when the
				// service is stopped and the title already shows something other than the
				// placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped 
						&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) { 
					nowPlayingText = ""; // clear text
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
				
			} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				// A missing error message leaves the current title in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			} 
		}
	}
}
