/*
 * Updates the Audio63452 player screen from broadcasts sent by the audio service. State changes
 * drive the Play/Pause buttons, the seek bar, the current-time blinker and the track title.
 * Position changes move the seek bar, and now-playing text and error broadcasts replace the title.
 * A broadcast is acted on only while activity.isPlayingPlaylist() is true, so broadcasts about
 * another playlist leave this screen untouched. The receiver reads and writes the activity's
 * package-visible fields directly, and any of those views may be null, which is why each one is
 * checked before use.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63452$AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * The screen this receiver updates. It is set once in the constructor and used on every
	 * broadcast.
	 */
	final Audio63452 activity;

	public Audio63452$AudioServiceReceiver(Audio63452 activity) {

		this.activity = activity;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only react while the service plays this screen's playlist
		if (activity.isPlayingPlaylist()) {
			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
			 
				String state = intent
						.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				final PlayerState playerState = PlayerState.valueOf(state);

				
				switch (playerState) {
				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlayPauseButtons(true);
					
					// Stop blinking and show the current time
					if (activity.timeBlinker != null && activity.timeCurrentView != null) {
						activity.timeBlinker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				case Stopped:
					if (activity.seekBar == null)
					{
						// onStop sets seekBar to null, so it is looked up again here to let the
						// reset to 0 reach the view.
						activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
					}
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					activity.updatePlayPauseButtons(false);
					
					// Stop blinking and show the current time
					if (activity.timeBlinker != null && activity.timeCurrentView != null) {
						activity.timeBlinker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					// The title is cleared only when it is not already the no-track string, so a
					// "no track" message set earlier stays on screen.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.updateSeekBar();
					activity.updatePlayPauseButtons(true);
					
					// Stop blinking and show the current time
					if (activity.timeBlinker != null && activity.timeCurrentView != null) {
						activity.timeBlinker.stop();
						activity.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					if (activity.timeBlinker != null) {
						// Blink the current time while paused
						activity.timeBlinker.start();
					}
					break;
				default:
					break;
				}

				// Each handled STATE_CHANGED broadcast makes the adapter redraw the list rows so
				// they reflect the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Update current time and seek bar progress
				if (activity.seekBar != null) {
					// The position is in the same unit as the seek bar's maximum, which
					// updateSeekBar takes from getDuration. A missing extra resets the bar to 0
					// and the time to 0:00.
					int seekPosition = intent.getIntExtra(
							"com.dorvitor.english.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setTimeCurrent(TimeFormatter.format(seekPosition));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. A non-empty text is blanked
				// instead while the service is stopped and the title is not already the no-track
				// string, which matches the Stopped case above.
				if (status == null || status.length() == 0)
				{
					status = activity.getString(R.string.no_track);
				}
				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
				{
					status = "";
				}
				activity.setTrackTitle(status);
			}
			 else if ("com.dorvitor.english.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to update for a track change
			 } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			 }
		}
	}
}
