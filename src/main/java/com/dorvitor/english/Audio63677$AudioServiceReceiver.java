/*
 * Updates this player screen from the audio service's broadcasts, but only while the service holds
 * the same playlist as the activity. A state change sets the title, the play and pause buttons,
 * the time blink and the seek bar for that state, and then has the list adapter redraw its rows.
 * Position changes move the seek bar and the elapsed time, while now-playing text and error
 * messages replace the track title. All work goes through the owning activity's package-visible
 * fields and methods; the activity registers this receiver in onStart and unregisters it in
 * onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * This class gets state updates from the AudioService
 */
public class Audio63677$AudioServiceReceiver extends BroadcastReceiver {
        /**
         * The receiver reads and writes this activity's fields directly, so it must only run while
         * the activity's views exist, which the register-in-onStart and unregister-in-onStop
         * pairing provides.
         */
        final Audio63677 activity;

        public Audio63677$AudioServiceReceiver(Audio63677 activity) {
                this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                // Every action is dropped when the service is playing another playlist, so this
                // screen never shows another list's progress or title.
                if (activity.isPlayingThisPlaylist()) {
                        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                                final String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                                // Enum.valueOf throws IllegalArgumentException for a name that
                                // matches no PlayerState constant and NullPointerException when
                                // the extra is missing, so senders must always include a valid
                                // state name.
                                PlayerState playerState = PlayerState.valueOf(state);
                                switch (playerState) {
                                case Preparing:
                                        // For a new track, the service's text becomes the title,
                                        // and the seek bar and elapsed time go back to zero before
                                        // any position arrives.
                                        if (activity.audioService != null) {
                                                activity.setTrackTitle(activity.audioService.getNowPlayingText());
                                        }
                                        activity.updatePlayPauseButtons(true);
                                        activity.stopTimeBlink();
                                        if (activity.seekBar != null) {
                                                activity.seekBar.setProgress(0);
                                        }
                                        activity.setCurrentTime("0:00");
                                        break;
                                // A stop blanks the title unless it currently shows the no_track
                                // placeholder, so that placeholder survives stops.
                                case Stopped:
                                        activity.resetSeekBar();
                                        activity.updatePlayPauseButtons(false);
                                        activity.stopTimeBlink();
                                        if (activity.statusText != null) {
                                                if (!activity.statusText.equals(activity
                                                                .getString(R.string.no_track))) {
                                                        activity.setTrackTitle("");
                                                }
                                        }
                                        break;
                                case Playing:
                                        activity.updateSeekBar();
                                        activity.updatePlayPauseButtons(true);
                                        activity.stopTimeBlink();
                                        break;
                                // While paused, the elapsed time blinks, and the pause button is
                                // swapped back to play.
                                case Paused:
                                        activity.updatePlayPauseButtons(false);
                                        activity.startTimeBlink();
                                        break;
                                default:
                                        break;
                                }
                                // The adapter is redrawn after every state change, including
                                // unknown states, so list rows pick up the new player state.
                                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                                if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                }
                        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                                if (activity.seekBar != null) {
                                        // The position is in the same units as the seek bar
                                        // maximum, which updateSeekBar takes from the service's
                                        // duration; a missing extra counts as 0.
                                        final int seekPosition = intent.getIntExtra(
                                                        "com.dorvitor.english.extra.SEEK_POSITION", 0);
                                        activity.seekBar.setProgress(seekPosition);
                                        activity.setCurrentTime(TimeFormatter
                                                        .format(seekPosition));
                                }
                        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED"
                                        .equals(action)) {
                                final String nowPlayingText = intent
                                                .getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                                String text;
                                // A missing or empty text falls back to the no_track string, which
                                // the Stopped rules below then leave untouched.
                                if (nowPlayingText == null
                                                || nowPlayingText.length() == 0) {
                                        text = activity.getString(R.string.no_track);
                                } else {
                                        text = nowPlayingText;
                                        if (activity.audioService != null) {
                                                PlayerState playerState = activity.audioService
                                                                .getState();
                                                // When the service is stopped, a real title is
                                                // replaced by an empty one unless the no_track
                                                // placeholder is showing, matching the Stopped case
                                                // above.
                                                if (playerState == PlayerState.Stopped) {
                                                        if (activity.statusText != null
                                                                        && activity.statusText
                                                                                        .equals(activity
                                                                                                        .getString(R.string.no_track)) == false) {
                                                                text = "";
                                                        }
                                                }
                                        }
                                }
                                activity.setTrackTitle(text);
                        } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                        } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                                // An error broadcast without a message leaves the current title in
                                // place.
                                final String errorText = intent
                                                .getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                                if (errorText != null) {
                                        activity.setTrackTitle(errorText);
                                }
                        }
                }
        }
}
