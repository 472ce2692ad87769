/*
 * Mirrors the audio service's broadcasts into the Audio63631 screen. Player state changes drive
 * the seek bar, time labels, title, play and pause buttons and the blinking time indicator, while
 * position, now-playing text and error broadcasts each update a single view. Every broadcast is
 * dropped unless isPlaylistPlaying() holds, that is, unless the service currently holds this
 * screen's playlist, so another screen's playback never touches these views. The receiver reads
 * and writes the activity's package-private fields directly, such as seekBar, timeBlinker,
 * timeCurrentView and statusText. The activity creates and registers it in onStart and unregisters
 * it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63631$AudioServiceReceiver extends BroadcastReceiver
{
    final Audio63631 activity;
    
    public Audio63631$AudioServiceReceiver(final Audio63631 audio) {
        this.activity = audio;
    }
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // The guard covers every action below, so position, text and error broadcasts are ignored
        // too while the service has no service reference or holds a different playlist.
        if (this.activity.isPlaylistPlaying()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                // PlayerState.valueOf throws when the STATE extra is missing or names no constant,
                // so the service has to send one of the enum names.
                switch (PlayerState.valueOf(state)) {
                    case Stopped: {
                        // onStop sets seekBar to null, so a Stopped broadcast looks the bar up
                        // again before resetting it to 0.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar)this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        // The blinker is stopped before the label is made visible, so the label
                        // ends visible whatever the blinker last did to it; Preparing and Playing
                        // use the same order.
                        if (this.activity.timeBlinker != null && this.activity.timeCurrentView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A title other than the no_track text is blanked; a null statusText, or
                        // one already equal to no_track, is left as it is.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Preparing takes the title from the service and shows the pause button, since
                    // updatePlayPauseButtons(true) passes its own isPlaylistPlaying check while
                    // the guard above holds.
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
                        this.activity.setCurrentTime("0:00");
                        break;
                    }
                    // Paused shows the play button and starts the blinker; the seek bar keeps its
                    // last position.
                    case Paused: {
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.timeBlinker != null) {
                            this.activity.timeBlinker.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar reads duration and position from the service and, while
                        // the service reports playing, posts seekUpdater again.
                        this.activity.updateSeekBar();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.timeBlinker != null && this.activity.timeCurrentView != null) {
                            this.activity.timeBlinker.stop();
                            this.activity.timeCurrentView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    }
                }
                // Every STATE_CHANGED broadcast, whatever the state, ends by redrawing the list
                // rows.
                final BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts only move a seek bar already held in the field; unlike
                // Stopped, this branch doesn't look it up. A missing SEEK_POSITION extra reads as
                // 0 and resets the bar.
                if (this.activity.seekBar != null) {
                    final int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    final String timeCurrentText = TimeFormatter.format(position);
                    this.activity.setCurrentTime(timeCurrentText);
                }
            }
            else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Example: an empty text becomes the no_track string. A non-empty text arriving
                // while the service is Stopped becomes "" when the title currently shows something
                // other than no_track, so a stopped player keeps a blank title instead of a track
                // name.
                if (statusText == null || statusText.length() == 0) {
                    statusText = this.activity.getString(R.string.no_track);
                }
                else if (this.activity.audioService != null) {
                    final PlayerState playerState = this.activity.audioService.getState();
                    if (playerState == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                this.activity.setTrackTitle(statusText);
            }
            else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // A null message keeps the current title.
                final String msg = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (msg != null) {
                    this.activity.setTrackTitle(msg);
                }
            }
        }
    }
}
