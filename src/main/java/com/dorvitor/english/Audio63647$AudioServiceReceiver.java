/*
 * Turns playback broadcasts from the audio service into updates of the audio screen's controls.
 * Every broadcast is dropped unless the activity's playlist is the one the service is playing, so
 * another screen's playback never moves these controls. A state change sets the play or pause
 * button, the time blink, the seek bar and the title for the new PlayerState, then redraws the
 * list rows. Position, now-playing text and error broadcasts each update only the seek bar, time
 * text or title. The activity registers a fresh instance in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63647$AudioServiceReceiver extends BroadcastReceiver {

    final Audio63647 activity;
    
    public Audio63647$AudioServiceReceiver(Audio63647 activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlayingPlaylist needs both a bound service and a loaded playlist, so broadcasts that
        // arrive before either exists are ignored.
        if (activity.isPlayingPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant, because
                // Enum.valueOf throws for a null or unknown name.
                PlayerState pState = PlayerState.valueOf(state);
                switch (pState) {
                    // Preparing starts a new track, so the title is taken from the service and the
                    // bar and time start again from zero before any position arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            // set the track title text
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // show the Pause button
                        activity.updatePlayPauseButtons(true);
                        // stop blinking the time
                        activity.stopBlinking();
                        // reset the seek bar to the beginning
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    // updateSeekBar reads the position and duration from the service again and,
                    // while playing, schedules the periodic progress update.
                    case Playing:
                        // update the seek bar
                        activity.updateSeekBar();
                        // show the Pause button
                        activity.updatePlayPauseButtons(true);
                        activity.stopBlinking();
                        break;
                    // On pause the Play button returns and the current time blinks until a
                    // Preparing, Playing or Stopped state calls stopBlinking.
                    case Paused:
                        // show the Play button and blink the time
                        activity.updatePlayPauseButtons(false);
                        activity.startBlinking();
                        break;
                    // Stopped resets position and buttons, but the title is kept when it reads as
                    // the no_track text, so that message stays on screen.
                    case Stopped:
                        // reset the seek bar and the time text
                        activity.resetSeekBar();
                        // show the Play button
                        activity.updatePlayPauseButtons(false);
                        activity.stopBlinking();
                        // clear the track title unless it shows "no track"
                        if (activity.statusText != null &&
                                !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the adapter can show the new state on
                // the current track's row.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position is in the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service's getDuration, and defaults to 0 when
                    // the extra is missing.
                    int progress = intent.getIntExtra(
                        "com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(progress);
                    activity.setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string; a non-empty text is replaced
                // by an empty title while the service is stopped and the title is not no_track,
                // which matches the clearing done for the Stopped state.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null &&
                        activity.audioService.getState() == PlayerState.Stopped &&
                            (activity.statusText != null &&
                                    !activity.statusText.equals(activity.getString(R.string.no_track)))) {
                    text = "";
                }
                activity.setTrackTitle(text);
            } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for a track change
            } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast without a message leaves the current title unchanged.
                String msg =
                    intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (msg != null) {
                    activity.setTrackTitle(msg);
                }
            }
        }
    }
}
