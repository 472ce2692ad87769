/*
 * Turns the audio service's broadcasts into updates of the audio screen's controls, reaching
 * straight into that activity's package-visible fields and methods. Each broadcast is dropped
 * unless the service currently holds a playlist the activity treats as its own, so playback
 * started from another list leaves this screen alone. State changes set the play and pause
 * buttons, the blinking time label, the seek bar and the title, and then redraw the list.
 * Position, now-playing text and error broadcasts each update one part of the display. The
 * activity registers the receiver in onStart and unregisters it in onStop, so it only runs while
 * the activity is started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63637$AudioServiceReceiver extends BroadcastReceiver {
    
    final Audio63637 activity;
    
    public Audio63637$AudioServiceReceiver(Audio63637 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        // isPlaylistPlaying is also false while the activity has no service or no playlist, so
        // broadcasts that arrive before binding are dropped as well.
        if (!activity.isPlaylistPlaying()) {
            return;
        }
        
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra(
                    "com.dorvitor.english.extra.STATE");
            intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            // The STATE extra must be the exact name of a PlayerState constant; Enum.valueOf
            // throws on an unknown name and on null.
            PlayerState playState = PlayerState.valueOf(state);

            switch (playState) {
                case Stopped:
                    activity.resetProgress();
                    activity.updatePlayButtons(false);
                    activity.stopTimeBlink();
                    // The title is blanked only when it shows something other than the no-track
                    // placeholder. A null status or the placeholder itself stays as it is.
                    if (activity.statusText != null 
                            && !activity.statusText.equals(
                                    activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Paused:
                    activity.updatePlayButtons(false);
                    activity.startTimeBlink();
                    break;
                case Preparing:
                    // Preparing shows the service's now-playing text and rewinds the bar and label
                    // to zero before any position broadcast arrives.
                    if (activity.audioService != null) {
                        activity.setTrackTitle(
                            activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayButtons(true);
                    activity.stopTimeBlink();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    // updateSeekBar re-reads duration and position from the service and also
                    // brings the play and pause buttons in line.
                    activity.updateSeekBar();
                    activity.updatePlayButtons(true);
                    activity.stopTimeBlink();
                    break;
                default:
                    break;
            }
            
            // Runs after every state change so list rows redraw against the new state. The cast
            // relies on the list adapter being a BaseAdapter.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // The same position feeds the bar and TimeFormatter, so it must use the same unit
                // as the bar's maximum, which updateSeekBar takes from the service's duration. A
                // missing extra counts as 0.
                int position = intent.getIntExtra(
                        "com.dorvitor.english.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                String currentTime = 
                    TimeFormatter.format(position);
                activity.setCurrentTime(currentTime);
            }
        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = 
                intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            // Worked cases: a null or empty text shows the no-track placeholder. A real text
            // arriving while the service is Stopped and the title shows something other than the
            // placeholder becomes "", matching the Stopped branch above. Otherwise the text is
            // shown as sent.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            } else if (activity.audioService != null) {
                PlayerState state =
                    activity.audioService.getState();
                if (state == PlayerState.Stopped &&
                    activity.statusText != null &&
                    !activity.statusText.equals(
                        activity.getString(R.string.no_track))) {
                    text = "";
                }
            }
            activity.setTrackTitle(text);
        } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
            // Track changes are reflected through the state broadcasts.
        } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
            String errorMessage = 
                intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the current title untouched.
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }
}
