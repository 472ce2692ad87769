/*
 * Keeps the Audio63635 screen in step with the player service by turning the service's broadcasts
 * into UI updates. A broadcast is dropped unless the screen's playlist is the one the service
 * holds, so playback from another playlist never moves these controls. A state change resets or
 * refreshes the seek bar, the time text, the play/pause buttons and the time blinker, then redraws
 * the list. Position, now-playing text and error broadcasts each update a single widget through
 * the activity's package-level fields and setters. onStart registers the receiver and onStop
 * unregisters it.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63635$AudioServiceReceiver extends BroadcastReceiver {
	final Audio63635 activity;
	
	public Audio63635$AudioServiceReceiver(Audio63635 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		final boolean playingPlaylist = activity.isPlayingPlaylist();
		// isPlayingPlaylist is false when the service is unbound, when no playlist is loaded, or
		// when the service holds another playlist, so every action, errors included, is ignored in
		// those cases.
		if (!playingPlaylist) return;
		
		if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
			final String stateStr = intent.getStringExtra("com.dorvitor.english.extra.STATE");
			intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
	        // Enum.valueOf throws IllegalArgumentException for a name that PlayerState lacks, and
	        // NullPointerException when the state extra is missing.
	        final PlayerState state = PlayerState.valueOf(stateStr);
	        switch (state) {
	        case Preparing:
	        	// Preparing shows the new title and the pause button at once, then resets the
	        	// position display to the start of the track.
	        	if (activity.audioService != null)
	        		activity.setTrackTitle(activity.audioService.getNowPlayingText());
				activity.updatePlayPauseButtons(true);
	        	if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
	        		activity.timeBlinker.stop();
	        		activity.currentTimeView.setVisibility(View.VISIBLE);
	        	}
	        	if (activity.seekBar != null)
	        		activity.seekBar.setProgress(0);
	        	activity.setCurrentTime("0:00");
	        	break;
	        case Stopped:
	        	// onStop clears seekBar, so a Stopped broadcast that arrives before updateSeekBar
	        	// runs again looks the view up before resetting it.
	        	if (activity.seekBar == null)
	        		activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
	        	if (activity.seekBar != null)
	        		activity.seekBar.setProgress(0);
	        	activity.setCurrentTime("0:00");
	        	activity.updatePlayPauseButtons(false);
	        	if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
	        		activity.timeBlinker.stop();
	        		activity.currentTimeView.setVisibility(View.VISIBLE);
	        	}
	        	// The title is blanked unless it already shows the no-track text, so a stopped
	        	// player keeps that placeholder.
	        	if ((activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
	        		activity.setTrackTitle("");
	        	break;
	        case Paused:
				activity.updatePlayPauseButtons(false);
	        	// Only Paused starts the time blinker; the other states stop it and make the
	        	// current time visible.
	        	if (activity.timeBlinker != null) {
	        		activity.timeBlinker.start();
	        	}
	        	break;
	        case Playing:
	        	final Audio63635 activity = this.activity;
	        	// updateSeekBar reloads the duration and position from the service and queues the
	        	// next progress update while the track plays.
	        	activity.updateSeekBar();
	        	activity.updatePlayPauseButtons(true);
	        	if ((activity.timeBlinker != null) && (activity.currentTimeView != null)) {
	        		activity.timeBlinker.stop();
	        		activity.currentTimeView.setVisibility(View.VISIBLE);
	        	}
	        }
	        // Redrawing the list after any state change lets each row reflect the new player
	        // state.
	        final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	        if (adapter != null)
	        	adapter.notifyDataSetChanged();
		} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
			// Position updates are skipped while seekBar is null, for example after onStop has
			// cleared it and before updateSeekBar finds it again.
			if (activity.seekBar != null) {
				final int seekPos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
				activity.seekBar.setProgress(seekPos);
				final String formattedTime = TimeFormatter.format(seekPos);
				activity.setCurrentTime(formattedTime);
			}
		} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			final Audio63635 activity = this.activity;
			String trackTitle = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
			// A missing or empty text falls back to the no-track string. A real title is blanked
			// instead when the service is stopped and the title is not already that placeholder,
			// which matches the Stopped case above.
			if ((trackTitle == null) || (trackTitle.length() == 0))
				trackTitle = activity.getString(R.string.no_track);
			else if ((activity.audioService != null) && (activity.audioService.getState() == PlayerState.Stopped) && (activity.statusText != null) && (!activity.statusText.equals(activity.getString(R.string.no_track))))
				trackTitle = "";			
			activity.setTrackTitle(trackTitle);
		} else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			// Track changes need no handling here.
		} else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
			// A null message leaves the current title in place.
			final String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
			if (errorMessage != null)
				activity.setTrackTitle(errorMessage);
		}
	}
}
