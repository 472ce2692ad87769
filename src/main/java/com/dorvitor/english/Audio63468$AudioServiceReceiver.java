/*
 * Turns the audio service's broadcasts into updates of Audio63468's playback widgets, and acts
 * only while the activity's playlist is the one the service holds. State changes switch the play
 * and pause buttons, start or stop the time blinker, reset the seek bar and time text, and redraw
 * the list. Position changes move the seek bar, and text and error broadcasts replace the track
 * title. The receiver reads and writes the activity's package-visible fields directly, so each
 * cached view may be null and is checked before use.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63468$AudioServiceReceiver extends BroadcastReceiver {

    final Audio63468 activity;

    /**
     * The activity is fixed at construction; onStart creates and registers one instance, and
     * onStop unregisters it and drops the reference.
     */
    public Audio63468$AudioServiceReceiver(final Audio63468 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // isPlaylistPlaying needs a bound service and a loaded playlist that matches the service's
        // own, so broadcasts that arrive before binding or while another playlist plays are
        // dropped whole.
        if (activity.isPlaylistPlaying()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                // Receive playback service state change updates (play, pause,
                // stop)
                final String state = intent
                        .getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not the exact name of a
                // PlayerState constant.
                final PlayerState playerState = PlayerState.valueOf(state);
                switch (playerState) {
                    // Paused starts timeBlinker. The other states stop it and set the time text
                    // visible again, whatever state the timer left it in.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                        break;
                    case Preparing:
                        // Preparing a new track takes its title from the service and resets the
                        // shown position to the start before any position broadcast arrives.
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity
                                .setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Update the UI state
                        activity.refreshPlaybackControls();
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so Stopped looks it up again; the other states use
                        // it only if it is already found.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity
                                    .findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity
                                .setCurrentTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null && activity.currentTimeView != null) {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Any title other than the no_track text is cleared, so a stopped player
                        // shows an empty title while a no_track message stays visible.
                        if (activity.statusText != null && !activity.statusText
                                .equals(
                                        activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows through the adapter, not just the current
                // one.
                final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                // Both the bar and the time text are skipped while seekBar is null; a missing
                // SEEK_POSITION extra counts as 0.
                if (activity.seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTimeText(
                            TimeFormatter.format(position));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Missing or empty text shows no_track. Non-empty text is blanked instead while
                // the service is stopped and the title shows something other than no_track,
                // matching the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null) {
                        if (activity.audioService.getState() == PlayerState.Stopped &&
                                activity.statusText != null
                                && !activity.statusText
                                .equals(
                                        activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // An error broadcast without a message leaves the current title unchanged.
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
