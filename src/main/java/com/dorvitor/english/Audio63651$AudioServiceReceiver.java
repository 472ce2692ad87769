/*
 * Keeps the audio screen's controls in step with the playback service's broadcasts, but only while
 * the service holds the same playlist the screen shows. STATE_CHANGED switches the play and pause
 * buttons, the blinking time label and the seek bar, then redraws the list. POSITION_CHANGED moves
 * the seek bar and the current-time label. Now-playing text and error messages go to the title
 * line. The activity creates the receiver with itself in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63651$AudioServiceReceiver extends BroadcastReceiver {

    final Audio63651 activity;

    public Audio63651$AudioServiceReceiver (Audio63651 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63651 activity = this.activity;
        String action = intent.getAction();
        // Broadcasts that arrive while the service is playing some other playlist, or while no
        // service is bound, are dropped entirely.
        if (activity.isPlayingPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException if the STATE extra is missing and
                // IllegalArgumentException if it names no PlayerState constant.
                PlayerState playerState = PlayerState.valueOf(playerStateName);
                switch (playerState) {
                    // Preparing shows the pause button and puts the seek bar and time back to
                    // 0:00, so the previous track's position is not left on screen while the new
                    // one loads.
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
                    // A paused player shows the play button and makes the current time blink,
                    // which stopBlinking undoes for every other state.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startBlinking();
                        break;
                    case Stopped:
                        activity.resetPlaybackDisplay();
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();
                        // On stop the title is cleared, unless it already shows the no_track text,
                        // which is kept.
                        if (activity.statusText != null && !activity.statusText.equals(
                                activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can show the new player
                // state.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Otherwise, if the service
                // reports Stopped and the title shows anything other than no_track, the title is
                // cleared instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    PlayerState playerState = activity.audioService.getState();
                    if (playerState == PlayerState.Stopped &&
                            activity.statusText != null && !activity.statusText.equals(
                                    activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
