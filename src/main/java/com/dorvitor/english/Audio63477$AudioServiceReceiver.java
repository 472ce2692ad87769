/*
 * Passes the audio service's broadcasts on to the activity's player controls. Every intent is
 * dropped unless the activity's playlist is the one the service plays, so playback of any other
 * list never moves these controls. A state change switches the play and pause buttons, the time
 * blinker and the seek bar, and then redraws the list. Position, now-playing text and error
 * broadcasts update the seek bar, the time label and the title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63477$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63477 activity;

    public Audio63477$AudioServiceReceiver(Audio63477 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This check runs before the action is looked at, so even error broadcasts are ignored
        // while the service plays a different playlist.
        if (!activity.isPlayingPlaylist()) {
            return;
        }
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
            intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            // valueOf throws for a missing or unknown name, so the extra must hold the exact name
            // of a PlayerState constant.
            PlayerState playerState = PlayerState.valueOf(state);
            switch (playerState) {
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    // A preparing track already shows pause, and its position is zeroed because
                    // the new track has not reported one yet.
                    activity.updatePlayPauseButtons(true);
                    activity.stopProgressTicker();
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    break;

                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopProgressTicker();
                    break;

                // Only Paused starts the ticker and the other handled states stop it, so the
                // current time blinks only while paused.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startProgressTicker();
                    break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopProgressTicker();
                    // A title that already shows the no_track placeholder is kept, and any other
                    // title is cleared when playback stops.
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;

                default:
                    break;
            }
            // The list is redrawn after every state change, including states that no case above
            // handles.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            if (activity.seekBar != null) {
                // The position uses the same units as the seek bar maximum, which updateSeekBar
                // takes from the service's getDuration.
                int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setTimeCurrent(TimeFormatter.format(position));
            }
        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            // Missing or empty text shows the no_track placeholder. When the service is stopped,
            // any other title is blanked, as in the Stopped branch above.
            if (text == null || text.length() == 0) {
                text = activity.getString(R.string.no_track);
            } else if (activity.audioService != null
                    && activity.audioService.getState() == PlayerState.Stopped
                    && activity.statusText != null
                    && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                text = "";
            }
            activity.setTrackTitle(text);
        } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
            String error =
                    intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            // A null message leaves the title unchanged. TRACK_CHANGED, which onStart also
            // registers, matches no branch here.
            if (error != null) {
                activity.setTrackTitle(error);
            }
        }
    }
}
