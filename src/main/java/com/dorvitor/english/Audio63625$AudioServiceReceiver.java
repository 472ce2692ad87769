/*
 * Turns playback broadcasts from the audio service into updates on the activity's screen: the seek
 * bar, the elapsed time, the play and pause buttons, the blinking time view and the track title.
 * It keeps the activity it was built with and reads and writes that activity's package-visible
 * fields directly, such as seekBar, currentTimeView, timeBlinker and statusText. Every broadcast
 * is dropped unless the activity's playlist is the one the service holds, so playback of another
 * playlist leaves this screen alone. The activity registers it in onStart for its five action
 * constants and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63625$AudioServiceReceiver extends BroadcastReceiver {

    final Audio63625 activity;

    public Audio63625$AudioServiceReceiver(Audio63625 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only handle the broadcasts while the service is playing this activity's playlist.
        if (activity.isPlayingPlaylist()) {
            if (Audio63625.ACTION_STATE_CHANGED.equals(action)) {
                String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra(Audio63625.EXTRA_PLAYER_TYPE, 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlayerState
                // constant, and NullPointerException when the STATE extra is missing; nothing here
                // catches either.
                PlayerState state = PlayerState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        // updateSeekBar schedules the progress updates again. The timeBlinker is
                        // stopped, with the time view made visible.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null) {
                            if (activity.currentTimeView != null) {
                                activity.timeBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused is the only state that starts timeBlinker; every other handled
                        // state stops it.
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                        break;
                    // A track is being prepared, so the title comes from the service's now-playing
                    // text and the bar and elapsed time go back to 0 and 0:00.
                    case Preparing:
                        if (activity.audioService != null) {
                            String text = activity.audioService.
                                    getNowPlayingText();
                            activity.setTrackTitle(text);
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null) {
                            if (activity.currentTimeView != null) {
                                activity.timeBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Reset the time to zero
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The activity's onStop clears seekBar, so it is looked up again here
                        // before the reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            if (activity.currentTimeView != null) {
                                activity.timeBlinker.stop();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared only when it shows something other than the
                        // no_track text, so that placeholder stays in place after a stop.
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every state change, including the states the switch ignores, so the
                // list rows redraw from the playlist.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (Audio63625.ACTION_POSITION_CHANGED.equals(action)) {
                if (activity.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0, which moves the bar to the start
                    // and shows the formatted zero time.
                    int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if (Audio63625.ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String title = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // A null or empty title falls back to the no_track string; for example, an empty
                // extra shows no_track rather than a blank line.
                if (title == null || title.length() == 0) {
                    title = activity.getString(R.string.no_track);
                } else {
                    // Keep the title cleared while the service is stopped and
                    // the status text is something other than the default.
                    if (activity.audioService != null
                            && activity.audioService.getState() ==
                            PlayerState.Stopped
                            && activity.statusText != null &&
                            !activity.statusText.equals(activity.
                                    getString(R.string.no_track))) {
                        title = "";
                    }
                }
                activity.setTrackTitle(title);
            } else if (Audio63625.ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do on a track change
            } else if (Audio63625.ACTION_ERROR.equals(action)) {
                String text = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // With no ERROR_MESSAGE extra, the current title stays unchanged.
                if (text != null) {
                    activity.setTrackTitle(text);
                }
            }
        }
    }
}
