/*
 * Turns the player service's broadcasts into updates of the audio list screen. A STATE_CHANGED
 * broadcast drives the seek bar, the time labels, the play and pause buttons, the blinking current
 * time and a list redraw. A POSITION_CHANGED broadcast moves the seek bar.
 * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts set the track title. The receiver reads and writes
 * the activity's package-visible fields (seekBar, timeBlinker, currentTimeView, statusText,
 * audioService) directly. The activity creates and registers it in onStart and unregisters it in
 * onStop. Every broadcast is dropped unless the service's playlist is the same as the activity's.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/*
 * Handle the audio service broadcasts.
 */
public class Audio63638$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen whose views and fields this receiver updates; it is set once in the constructor.
     */
    final Audio63638 activity;

    public Audio63638$AudioServiceReceiver(Audio63638 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only react while the service plays this activity's playlist
        if (!this.activity.isPlayingThisPlaylist()) {
            return;
        }
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
            PlayerState state;
            String item = intent.getStringExtra("com.dorvitor.english.extra.STATE");
            intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            // PlayerState.valueOf needs the exact enum name. A missing extra (null) or an unknown
            // name throws instead of selecting a case.
            state = PlayerState.valueOf(item);
            switch (state) {
                case Stopped: {
                    // The activity's onStop sets seekBar to null, so the view is looked up again
                    // here before it is reset to 0.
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
                        // The current time is shown again.
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it shows something other than the "no track"
                    // placeholder, so the placeholder survives a stop.
                    if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        this.activity.setTrackTitle("");
                    }
                    break;
                }
                case Playing: {
                    // updateSeekBar re-reads the duration and position from the service. While the
                    // service is playing it also posts the progress runnable one second later.
                    this.activity.updateSeekBar();
                    this.activity.updatePlayPauseButtons(true);
                    if (this.activity.timeBlinker != null && this.activity.currentTimeView != null) {
                        this.activity.timeBlinker.stop();
                        this.activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case Paused: {
                    // On pause the play button returns and timeBlinker starts, so the current time
                    // blinks until Playing, Preparing or Stopped stops it again.
                    this.activity.updatePlayPauseButtons(false);
                    if (this.activity.timeBlinker != null) {
                        this.activity.timeBlinker.start();
                    }
                    break;
                }
                case Preparing: {
                    // During preparation the title is taken from the service's now-playing text.
                    // The pause button shows at once, and the time is reset to 0:00 for the new
                    // track.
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
                    break;
                }
            }
            // After any state change the list is redrawn so its rows can reflect the new state.
            // There is no redraw when no adapter has been set yet.
            BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are ignored until seekBar has been looked up, which updateSeekBar
            // or a Stopped broadcast does. The position is in the same units as the bar's maximum,
            // which updateSeekBar takes from getDuration.
            if (this.activity.seekBar != null) {
                int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                this.activity.seekBar.setProgress(position);
                this.activity.setCurrentTime(TimeFormatter.format(position));
            }
        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String message = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            // A missing or empty text shows the "no track" placeholder. Otherwise, if the service
            // is stopped and the title is not the placeholder, the new text is replaced by an
            // empty title.
            if (message == null || message.length() == 0) {
                message = this.activity.getString(R.string.no_track);
            } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
                message = "";
            }
            this.activity.setTrackTitle(message);
        } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action) && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            if (message != null) {
                this.activity.setTrackTitle(message);
            }
        }
    }
}
