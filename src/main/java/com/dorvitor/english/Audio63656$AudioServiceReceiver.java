/*
 * Turns the audio service's broadcasts into updates of the audio screen, and acts only while the
 * service holds this screen's playlist. State changes set the play/pause buttons, seek bar, time
 * label, blinking and track title, then redraw the list rows. Position, now-playing text and error
 * broadcasts each update a single control. The activity registers this receiver in onStart and
 * unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63656$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Screen whose fields this receiver reads and writes directly, so each view it touches is
     * null-checked first.
     */
    final Audio63656 activity;

    public Audio63656$AudioServiceReceiver(Audio63656 activity) {
        this.activity = activity;
    }

    /**
     * Returns null for a missing or unknown state name instead of throwing, so a bad extra skips
     * the switch but the list is still redrawn below.
     */
    private static PlayerState parseState(String stateName) {
        if (stateName == null) {
            return null;
        }

        try {
            return PlayerState.valueOf(stateName);
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Do nothing if this playlist is currently not playing
        if (activity.isPlayingThisPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                PlayerState state = parseState(stateName);

                if (state != null) switch (state) {
                    case Preparing:

                        // Preparing takes the title from the service when bound, shows the pause
                        // button, stops blinking and zeroes the progress and time.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseVisibility(true);

                        // After the blinker is stopped the time view is forced visible, here and
                        // in the Stopped and Playing branches.
                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:

                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseVisibility(false);

                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it is not already the no_track text, so
                        // that text stays shown.
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Only states other than the four named reach here; Java matches cases by
                    // value, so its place before Playing changes nothing.
                    default:
                        break;
                    case Playing:
                        // updateSeekBar reads duration and position from the service, starts
                        // progress polling while playing and syncs the buttons.
                        activity.updateSeekBar();
                        activity.updatePlayPauseVisibility(true);

                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseVisibility(false);

                        // While paused the current time blinks until another state stops the
                        // blinker.
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                        break;
                }

                // Every state broadcast redraws the rows, including one whose state name could not
                // be parsed.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position goes straight into the seek bar, whose max updateSeekBar set
                    // from the service's duration, and into the time label through TimeFormatter;
                    // nothing happens before the seek bar is found.
                    int value = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(value);
                    activity.setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track; if the service is stopped and the current
                // title is something other than no_track, an empty title is shown instead.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    PlayerState state = activity.audioService.getState();

                    if (state == PlayerState.Stopped && activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }

                activity.setTrackTitle(text);
            } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");

                // An error message replaces the title; a broadcast without a message is ignored.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
