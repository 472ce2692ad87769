/*
 * Turns the audio service's broadcasts into updates of the activity it is built with: play and
 * pause buttons, seek bar, current-time text, the blinking time view and the track title. Every
 * branch runs only while hasPlaylistActive() holds, that is, while the service holds the
 * activity's own playlist, so broadcasts about any other playlist are dropped. The activity
 * registers this receiver in onStart and unregisters it in onStop. onReceive runs on the main
 * thread, so it reads and writes the activity's view fields directly.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63462$AudioServiceReceiver extends BroadcastReceiver {

    final Audio63462 activity;

    public Audio63462$AudioServiceReceiver(Audio63462 activityv) {
        activity = activityv;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (activity.hasPlaylistActive()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                PlayerState state;
                String stateString = intent
                        .getStringExtra("com.dorvitor.english.extra.STATE");

                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState constant, and NullPointerException when the STATE extra is missing.
                state = PlayerState.valueOf(stateString);
                switch (state) {
                    // A new track is starting. The title is taken from the service, the pause
                    // button is shown, and the bar and time are reset to 0 and "0:00" until
                    // POSITION_CHANGED reports a real position.
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService
                                    .getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null) {
                            if (activity.timeCurrentView != null) {
                                // Paused starts timeBlinker. Every other state stops it and
                                // makes the current-time view visible again.
                                activity.timeBlinker.stop();
                                activity.timeCurrentView
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                    }
                        break;
                    case Stopped: {
                        // Unlike the other states, Stopped looks the seek bar up again when the
                        // field is null, so the reset to 0 still reaches the view.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.timeBlinker.stop();
                                activity.timeCurrentView
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.statusText != null) {
                            // The title is blanked unless it already shows the no_track text, so
                            // that placeholder stays visible after a stop.
                            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        }
                    }
                        break;
                    case Playing: {
                        // updateSeekBar reads duration and position from the service and, while it
                        // is playing, posts progressUpdater one second later. The bar therefore
                        // starts moving again after Preparing or Paused.
                        activity.updateSeekBar();

                        activity.updatePlayPauseButtons(true);

                        if (activity.timeBlinker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.timeBlinker.stop();
                                activity.timeCurrentView
                                        .setVisibility(View.VISIBLE);
                            }
                        }
                    }
                        break;
                    case Paused: {
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            // Paused only starts the blinker. It keeps running until a later
                            // Preparing, Stopped or Playing broadcast stops it, or until onDestroy
                            // does.
                            activity.timeBlinker.start();
                        }
                    }
                        break;
                    default: {
                    }
                        break;
                }

                // The list is redrawn after every state change so the rows can reflect the new
                // state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (activity.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent. The same value sets the bar and the
                    // formatted time, so it must use the units of the max that updateSeekBar takes
                    // from getDuration.
                    int seekPosition = intent.getIntExtra(
                            "com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlaying = intent
                        .getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked only when the service is Stopped and the title isn't
                // already no_track, which matches the Stopped branch above. Empty or missing text
                // shows no_track instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = activity.getString(R.string.no_track);
                }

                activity.setTrackTitle(nowPlaying);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // A missing ERROR_MESSAGE extra leaves the current title unchanged.
                String errorMessage = intent
                        .getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
