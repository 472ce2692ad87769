/*
 * Mirrors the audio service's broadcasts onto the Audio63633 screen it was built with.
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR update the seek bar, the
 * time labels, the play and pause buttons and the track title through the activity's fields and
 * setters. The activity registers it in onStart and unregisters it in onStop, so it acts only
 * while the screen is started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63633$AudioServiceReceiver
extends BroadcastReceiver {
    /**
     * Set once in the constructor; every handler reads and writes this activity's fields directly.
     */
    final Audio63633 activity;

    public Audio63633$AudioServiceReceiver(Audio63633 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Nothing is handled unless the service is playing this screen's playlist, ERROR included,
        // so another playlist's playback cannot reset this screen's seek bar or title.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // A missing STATE extra, or one that is not a PlayerState name, makes valueOf
                // throw, so the service has to send the enum name.
                switch (PlayerState.valueOf(stateString)) {
                    // Stopped resets the position. The seek bar is looked up if needed and set to
                    // 0, the time reads "0:00" and the play button shows. The title is blanked
                    // unless it already holds the no_track text.
                    case Stopped: {
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.timeBlinker != null && this.activity.currentTimeView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows the play button and starts timeBlinker; the position labels
                    // keep their last values.
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.timeBlinker != null) {
                            this.activity.timeBlinker.start();
                        }
                        break;
                    }
                    // Playing refreshes the whole playback UI first, which can post seekUpdater,
                    // and then forces the pause button.
                    case Playing: {
                        this.activity.updatePlaybackUi();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.timeBlinker != null && this.activity.currentTimeView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Preparing takes the title from the service's now-playing text and shows the
                    // pause button before playback starts, with the position reset to 0 and
                    // "0:00".
                    case Preparing: {
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.timeBlinker != null && this.activity.currentTimeView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                    }
                }
                // Runs for every STATE_CHANGED, whatever the state, so the rows redraw against the
                // new player state.
                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until a seek bar has been found; a missing
                // SEEK_POSITION extra counts as 0.
                if (this.activity.seekBar != null) {
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                } else {
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Empty or absent text becomes the no_track string. Non-empty text is blanked
                // instead while the service reports Stopped and the title is not already no_track,
                // which matches what the Stopped handler shows.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                this.activity.setTrackTitle(nowPlayingText);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action) && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String errorMessageString = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (errorMessageString != null) {
                    this.activity.setTrackTitle(errorMessageString);
                }
            }
        }
    }
}
