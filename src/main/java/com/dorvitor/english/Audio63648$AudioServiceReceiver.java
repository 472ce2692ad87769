/*
 * Turns player broadcasts into screen updates on the activity passed to the constructor. onStart
 * registers it for the state, position, now-playing text, track and error actions. Every broadcast
 * is dropped unless isPlayingPlaylist is true, so a service playing another playlist never changes
 * this screen. State changes drive the play/pause buttons, the blinking current time, the seek bar
 * and the title, then redraw the list. Position broadcasts move the seek bar and time text, and
 * text and error broadcasts go through setTrackTitle, which also records statusText.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63648$AudioServiceReceiver extends BroadcastReceiver {
		final Audio63648 audio;
		
		public Audio63648$AudioServiceReceiver(Audio63648 audio) {
			super();
			this.audio = audio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!audio.isPlayingPlaylist()) {	
				return;
			}

			if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
				String statusString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
				intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
				
				// valueOf needs an exact PlayerState name, so a missing state extra or an unknown
				// name throws instead of being ignored.
				switch (PlayerState.valueOf(statusString)) {
				case Preparing:
					if (audio.audioService != null) {
						// Preparing shows the pause button and a zero position before the first
						// position broadcast arrives.
						audio.setTrackTitle(audio.audioService.getNowPlayingText());
					}
					Audio63648.showPlayPauseButtons(audio, true);
					Audio63648.stopBlinking(audio);
					if (audio.seekBar != null) {
						audio.seekBar.setProgress(0);
					}
					Audio63648.setCurrentTime(audio, "0:00");
					break;
				case Stopped:
					Audio63648.resetSeekBar(audio);
					Audio63648.showPlayPauseButtons(audio, false);
					Audio63648.stopBlinking(audio);
					// Stopped blanks the title but leaves the no-track text in place, so a screen
					// that already says there is no track keeps saying it.
					if (audio.statusText != null &&
							!audio.statusText.equals(audio.getString(R.string.no_track))) {
						audio.setTrackTitle("");
					}
					break;
				case Playing:
					audio.updateSeekBar();
					// Make sure the play/pause buttons are showing correctly
					Audio63648.showPlayPauseButtons(audio, true);
					Audio63648.stopBlinking(audio);
					break;
				case Paused:
					Audio63648.showPlayPauseButtons(audio, false);
					Audio63648.startBlinking(audio);
					break;
				default:
					break;
				}
				
				// Update the currently-playing indicator
				BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
				// The redraw runs for every state, including ones the switch ignores, so rows that
				// mark the current track follow the service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
				// The current track's position changed
				if (audio.seekBar != null) {
					int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
					audio.seekBar.setProgress(position);
					Audio63648.setCurrentTime(audio, Audio63648.formatTime(position));
				}
			} else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now playing text changed
				String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track string. A real text is blanked while
				// the service is stopped, matching the Stopped case above, unless the title
				// already shows no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = audio.getString(R.string.no_track);
					
				} else if (audio.audioService != null &&
						audio.audioService.getState() == PlayerState.Stopped &&
						audio.statusText != null &&
						!audio.statusText.equals(audio.getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				
				audio.setTrackTitle(nowPlayingText);
			} else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
					&& "com.dorvitor.english.broadcast.ERROR".equals(action)) {
				// Only ERROR replaces the title, and only with a non-null message; TRACK_CHANGED
				// has no effect here.
				String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					audio.setTrackTitle(errorMessage);
				}
			}
		}
	}
