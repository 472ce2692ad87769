/*
 * Turns the playback service's broadcasts into screen updates for Audio63465, reading and writing
 * the activity's package-private fields (seekBar, timeBlinker, currentTimeView, statusText)
 * directly. Nothing happens unless isPlayingPlaylist reports that the service holds this screen's
 * playlist, so broadcasts about another list never touch the controls. A state change sets the
 * play/pause buttons, seek bar, time text and blinker, then redraws the list. Position,
 * now-playing text and error broadcasts each update one part of the screen. The activity registers
 * this receiver in onStart and unregisters it in onStop, so it runs only while the screen is
 * started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63465$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63465 activity;

    public Audio63465$AudioServiceReceiver(
            Audio63465 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only respond if we are actually playing a playlist.
        if (activity.isPlayingPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                // PlayerState.valueOf throws IllegalArgumentException when the extra names no
                // constant, and NullPointerException when the extra is missing, so every
                // STATE_CHANGED sender must set a valid state name.
                PlayerState state = PlayerState.valueOf(stateName);

                switch (state) {
                    // Preparing passes true, so the pause button shows before playback begins, and
                    // the title is read straight from the service when it is bound.
                    case Preparing: {
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        // The blinker is stopped only when both it and the time view exist;
                        // setting VISIBLE afterwards keeps the time from staying in a hidden blink
                        // phase.
                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused leaves the seek bar and time as they are and only starts the blink on
                    // the time display.
                    case Paused: {
                        activity.updatePlayPauseButtons(false);

                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // Reset the seek bar and progress
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);

                        // The lookup above restores the field that onStop nulls; if the layout
                        // still has no seek bar, only the text and buttons are reset.
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);

                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the title unless it shows the 'no track' text
                        if (activity.statusText == null
                                || activity.statusText.equals(activity.getString(R.string.no_track))) {
                        } else {
                            // A null statusText skips the clear as well, so only a real track
                            // title is blanked here.
                            activity.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateSeekBar re-reads duration and position from the service and, while
                        // it plays, schedules the one-second progress updater.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);

                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Refresh the list to show the new state
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                // Every state change redraws the rows, so the adapter can draw them again for the
                // new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                 // Progress uses the same units as the max that updateSeekBar takes from the
                 // service's duration, and a missing extra gives 0. With no seek bar the time text
                 // is not updated either.
                 if (activity.seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setCurrentTimeText(TimeFormatter.format(
                            seekPosition));
                }
            }
            else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                 String text = intent.getStringExtra(
                        "com.dorvitor.english.extra.NOW_PLAYING_TEXT");

                 // A null or empty text shows the no_track string instead of a blank title.
                 if (text == null || text.length() == 0) {
                     text = activity.getString(R.string.no_track);
                 }
                 else {
                     // If the service is stopped, don't show the track title
                     if (activity.audioService != null
                             && activity.audioService.getState() == PlayerState.Stopped) {
                         // When the service is stopped, a real title is replaced by an empty one.
                         // A null statusText or the no_track text lets the new text through
                         // unchanged.
                         if (activity.statusText == null || activity.statusText.equals(activity.
                                 getString(R.string.no_track))) {
                         }
                         else
                             text = "";
                     }
                 }

                 // setTrackTitle also stores the text in statusText, which the checks above read
                 // on the next broadcast.
                 activity.setTrackTitle(text);
            }
            else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
               String message = intent.getStringExtra(
                        "com.dorvitor.english.extra.ERROR_MESSAGE");

                // A missing message leaves the current title in place.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
        }
    }
  }
}
