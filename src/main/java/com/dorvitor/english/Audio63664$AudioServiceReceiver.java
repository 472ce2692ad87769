/*
 * Turns the audio service's broadcasts into screen updates for the activity passed to its
 * constructor, which registers it in onStart and unregisters it in onStop. Every action is ignored
 * unless the activity's playlist is the one the service is playing. State changes drive the play
 * and pause buttons, the seek bar, the time blink and the status line, then redraw the list.
 * Position, now-playing text and error broadcasts update the seek bar, the elapsed time and the
 * status line.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63664$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The activity whose views and fields this receiver writes, fixed at construction.
     */
    final Audio63664 activity;

    public Audio63664$AudioServiceReceiver(Audio63664 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Without this check, broadcasts about another playlist would overwrite this screen's
        // buttons and status line.
        if (this.activity.isServicePlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws if the STATE extra is missing or is not a PlayerState name.
                switch (PlayerState.valueOf(state)) {
                    // Preparing means a new track is starting, so the elapsed time and the seek
                    // bar restart from zero and the pause button shows.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setStatusText(this.activity.audioService.getNowPlayingText());
                        }

                        Audio63664.showPlayingButtons(this.activity, true);
                        Audio63664.stopTimeBlink(this.activity);
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        Audio63664.showCurrentTime(this.activity, "0:00");
                        break;
                    case Stopped:
                        Audio63664.resetSeekBar(this.activity);
                        Audio63664.showPlayingButtons(this.activity, false);
                        Audio63664.stopTimeBlink(this.activity);
                        // Stopped clears the status line, but a status line already showing the
                        // no-track text is left as it is.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setStatusText("");
                        }
                        break;
                    case Playing:
                        Audio63664.isPlayRefreshEnabled();
                        // Playing makes updateSeekBar read the duration and position from the
                        // service and schedule the next seek bar update.
                        this.activity.updateSeekBar();
                        Audio63664.showPlayingButtons(this.activity, true);
                        Audio63664.stopTimeBlink(this.activity);
                        break;
                    case Paused:
                        Audio63664.showPlayingButtons(this.activity, false);
                        // Paused brings back the play button and starts the elapsed time blinking.
                        Audio63664.startTimeBlink(this.activity);
                        break;
                    default:
                        break;
                }

                // Redraws the rows so each one shows the new player state.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The seek bar's progress and the elapsed-time text both take the
                    // SEEK_POSITION value; a missing extra counts as 0.
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    Audio63664.showCurrentTime(this.activity, Audio63664.formatTime(position));
                } else {
                    Audio63664.isPositionLoggingEnabled();
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio63664.isNowPlayingUpdateEnabled();
                String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that it is blanked while the service is stopped
                // and the status line does not already read the no-track text. Missing or empty
                // text becomes the no-track text.
                if (text != null && text.length() != 0) {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped
                            && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = this.activity.getString(R.string.no_track);
                }

                this.activity.setStatusText(text);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches here, since an action equal to ERROR is never TRACK_CHANGED,
                // and TRACK_CHANGED itself does nothing. A missing message leaves the status line
                // unchanged.
                String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setStatusText(errorMessage);
                }
            }
        }
    }
}
