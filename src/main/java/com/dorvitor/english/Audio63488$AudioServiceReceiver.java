package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63488$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * The activity that manages this receiver.
     */
    final Audio63488 activity;

    /**
     * Creates a new broadcast receiver to receive status and track change
     * broadcasts from {@link AudioService}.
     */
    public Audio63488$AudioServiceReceiver(Audio63488 activity) {
        super();
        this.activity = activity;
    }

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast. Updates the track title with the state of the player, and
     * enables or disables the appropriate player buttons depending on whether
     * the player is playing, paused, or stopped.
     * 
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received from the service.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch below runs only while the service is playing this activity's playlist, so
        // errors and state changes for other playlists are dropped.
        String action = intent.getAction();

        // Only update the UI while this activity's playlist is the one playing
        if (this.activity.isPlayingPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                // Status has changed, update player buttons
                String stateString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // Throws if the STATE extra is missing or is not a PlayerState name, so the
                // service must send PlayerState.name().
                PlayerState playerState = PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing resets the seek bar and time to 0:00 and shows the pause button
                    // before playback starts.
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.timeBlinker != null && this.activity.timeCurrentView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeCurrent("0:00");
                    }
                    break;
                    case Playing: {
                        // The full refresh sets the duration and restarts the one-second position
                        // updates.
                        this.activity.updatePlaybackControls();    
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.timeBlinker != null && this.activity.timeCurrentView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Stopped: {
                        if (this.activity.seekBar == null) {
                            // Looked up again because onStop clears the cached seek bar.
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeCurrent("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.timeBlinker != null && this.activity.timeCurrentView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        String toastText = "";
                        // Clear track title
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle(toastText);
                        }
                    }
                    break;
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        // Only the Paused state starts timeBlinker. Every other handled state
                        // stops it.
                        if (this.activity.timeBlinker != null) {
                            this.activity.timeBlinker.start();
                        }
                    }
                    break;
                    default: {
                    }
                    break;
                }
                // The list is repainted for every state change, including the default case.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek position and times
                if (this.activity.seekBar != null) {
    	            int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
	                this.activity.seekBar.setProgress(seekPosition);
	                this.activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update track title; an empty text shows "no track".
                String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // While stopped, a non-empty text becomes empty unless the current title is
                    // null or already no_track. An empty or missing text shows no_track.
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the title unchanged.
                if (errorText != null) {
                	this.activity.setTrackTitle(errorText);
                }
            }
        }
    }
}
