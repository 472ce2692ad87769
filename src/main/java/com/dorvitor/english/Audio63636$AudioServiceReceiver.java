/*
 * Turns player-service broadcasts into updates of the screen's seek bar, time labels, play/pause
 * buttons, track title and list rows. It reads and writes the activity's package-visible fields
 * directly: seekBar, currentTimeView, timeBlinker, statusText and audioService. Every broadcast is
 * dropped unless the service holds the screen's own playlist. The activity's onStart registers
 * this receiver and its onStop unregisters it, so it only acts while the screen is started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63636$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63636 activity;

    public Audio63636$AudioServiceReceiver(Audio63636 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();

        BaseAdapter baseAdapter = null;

        // isPlayingPlaylist compares the screen's playlist with the service's, so broadcasts about
        // another screen's playlist leave this screen untouched.
        if(activity.isPlayingPlaylist()) {

            if("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                // The extra must hold the exact name of a PlayerState constant; Enum.valueOf
                // throws on a missing or unknown name.
                PlayerState playerState = PlayerState.valueOf(stateStr);

                switch(playerState) {
                // The seek bar is looked up again if onStop cleared it, so a stop that arrives
                // after a restart still resets the bar to zero.
                case Stopped:
                    if(activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }

                    if(activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseVisibility(false);

                    // Both the blinker and the time view must exist before the blink is stopped,
                    // so the time label is never left hidden by a stopped blink.
                    if(activity.timeBlinker != null  &&  activity.currentTimeView != null) {
                        activity.timeBlinker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is cleared unless it already shows the no-track text, which keeps
                    // that placeholder on screen after a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }

                    break;
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseVisibility(true);

                    if(activity.timeBlinker != null  &&  activity.currentTimeView != null) {
                        activity.timeBlinker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    break;
                case Paused:
                    activity.updatePlayPauseVisibility(false);

                    // Only a pause starts the blink; Stopped, Playing and Preparing each stop it
                    // and make the time label visible again.
                    if(activity.timeBlinker != null) {
                        activity.timeBlinker.start();
                    }

                    break;
                // A new track is being prepared, so its now-playing text becomes the title and the
                // time and bar restart at zero before any position broadcast arrives.
                case Preparing:
                    if(activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayPauseVisibility(true);

                    if(activity.timeBlinker != null  &&  activity.currentTimeView != null) {
                        activity.timeBlinker.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if(activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");

                    break;
                default:
                    break;
                }

                // The rows are redrawn after every state change so the adapter can show the new
                // state on the current row.
                baseAdapter = (BaseAdapter)activity.getListAdapter();

                if(baseAdapter != null) {
                    baseAdapter.notifyDataSetChanged();
                }
            }
            else if("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if(activity.seekBar != null) {
                    // A missing extra counts as position 0; the same value drives the bar's
                    // progress and, through TimeFormatter, the elapsed-time label.
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String time = TimeFormatter.format(position);
                    activity.setCurrentTime(time);
                }
            } else if("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no-track placeholder. A real text is blanked
                // when the service is stopped and the title does not already show the placeholder,
                // which matches the Stopped case above.
                if(nowPlaying == null  ||  nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                else if(activity.audioService != null  &&  activity.audioService.getState() == PlayerState.Stopped  &&  activity.statusText != null  &&  !activity.statusText.equals(activity.getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                activity.setTrackTitle(nowPlaying);
            } else if("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the current title as it was.
                if(errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
