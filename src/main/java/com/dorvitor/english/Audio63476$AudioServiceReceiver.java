/*
 * Turns playback broadcasts from the audio service into updates of the activity's controls. A
 * state change resets or refreshes the seek bar, the time label, the play/pause buttons and the
 * time blinker. A position change moves the seek bar, and a text change or an error sets the track
 * title. It writes straight into the activity's package-visible fields (seekBar, currentTimeView,
 * timeBlinker, statusText) and calls its helpers, so it must be built with the activity that
 * registers it. Nothing happens unless isPlayingPlaylist() reports that the service is playing
 * this activity's playlist.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63476$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Activity whose views and playback fields this receiver reads and changes; set once by the
     * constructor.
     */
    final Audio63476 activity;

    public Audio63476$AudioServiceReceiver(Audio63476 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // When the service holds another playlist, or no service is connected, isPlayingPlaylist()
        // is false and the broadcast is dropped. That way another screen's playback never drives
        // these controls.
        if (activity.isPlayingPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent
                        .getStringExtra("com.dorvitor.english.extra.STATE");

                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                // PlayerState.valueOf needs the STATE extra to be the exact name of a constant; a
                // null or unknown name throws instead of reaching the switch.
                PlayerState playerState = PlayerState
                        .valueOf(playerStateName);

                switch (playerState) {
                    case Stopped:
                        // The activity clears its seekBar field in onStop, so it is looked up
                        // again here before being reset to the start.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity
                                    .findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");

                        activity.updatePlayPauseButtons(false);

                        // Both the blinker and the time label must exist. The label is then forced
                        // visible, so a stopped blinker never leaves it in a hidden phase.
                        if (activity.timeBlinker != null &&
                                activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView
                                    .setVisibility(View.VISIBLE);
                        }

                        // The title is cleared only when it shows something other than the
                        // no-track string, so a stopped player keeps that placeholder rather than
                        // going blank.
                        if (activity.statusText != null &&
                                !activity.statusText
                                        .equals(activity
                                                .getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // A paused track shows the play button and starts the blinking time. The
                    // Stopped, Preparing and Playing branches stop the blinker again.
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                        break;
                    // While the next track prepares, the title comes from the service and the
                    // position is zeroed, so the previous track's time is not shown during
                    // loading.
                    case Preparing:
                        if (activity.playerService != null) {
                            activity.setTrackTitle(activity.playerService
                                    .getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        if (activity.timeBlinker != null &&
                                activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView
                                    .setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updateSeekBar reads duration, position and play state from the service
                        // and posts the periodic seek updater when the service is playing.
                        activity.updateSeekBar();

                        activity.updatePlayPauseButtons(true);

                        if (activity.timeBlinker != null &&
                                activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView
                                    .setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so its rows are rebuilt against the new
                // state; the cast expects the activity's adapter to be a BaseAdapter.
                BaseAdapter adapter = (BaseAdapter) activity
                        .getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (activity.seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updateSeekBar sets from the service's getDuration(). A missing extra gives
                    // 0, shown as the start.
                    int position = intent
                            .getIntExtra(
                                    "com.dorvitor.english.extra.SEEK_POSITION",
                                    0);

                    activity.seekBar.setProgress(position);

                    activity.setCurrentTime(TimeFormatter
                            .format((position)));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String title = intent
                        .getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

                // A missing or empty title becomes the no-track string. A real title is blanked
                // when the service is stopped and the current status is not already the no-track
                // string, matching what the Stopped branch shows.
                if (title == null || title.length() == 0) {
                    title = activity
                            .getString(R.string.no_track);
                } else if (activity.playerService != null &&
                        activity.playerService
                                .getState() == PlayerState.Stopped &&
                        (activity.statusText != null && !activity.statusText
                                .equals(activity
                                        .getString(R.string.no_track)))) {
                    title = "";
                }

                activity.setTrackTitle(title);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message leaves
                // the title as it was.
                String errorMessage = intent
                        .getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
