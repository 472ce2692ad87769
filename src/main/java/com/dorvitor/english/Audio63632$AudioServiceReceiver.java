/*
 * Turns the playback service's state, position, now-playing text and error broadcasts into calls
 * on the screen's controls. Every action is dropped unless the screen's isPlayingPlaylist holds,
 * so broadcasts about another playlist change nothing. A state change also refreshes the list
 * adapter so the playing row follows the service. Position updates move the seek bar and the time
 * text, and text and error updates replace the title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Mirrors AudioService broadcasts into the screen's controls, while the service plays the screen's
 * playlist. The screen registers it in onStart and unregisters it in onStop.
 */
public class Audio63632$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Set once by the constructor; onStart creates a new receiver for each registration.
     */
    final Audio63632 activity;

    public Audio63632$AudioServiceReceiver(Audio63632 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Audio63632 activity = this.activity;
        String action = intent.getAction();
        // Checked before any action, so nothing is applied while the service is unbound, has no
        // playlist, or plays another playlist.
        if (!activity.isPlayingPlaylist()) {
            return;
        }
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
            // A missing extra or a name not in PlayerState makes valueOf throw instead of picking
            // a case.
            switch (PlayerState.valueOf(intent.getStringExtra("com.dorvitor.english.extra.STATE"))) {
                // Preparing resets the controls for a new track: the service's title, the pause
                // button, a steady time of 0:00.
                case Preparing:
                    activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    activity.updatePlaybackUi();
                    activity.stopBlinking();
                    break;
                // Paused shows the play button and starts the time text blinking, which the other
                // states stop.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    Audio63632.startBlinking(activity);
                    break;
                // Every other state refreshes the controls from the service and clears the title
                // and the time.
                default:
                    activity.updatePlaybackUi();
                    activity.setCurrentTime("0:00");
                    activity.setTrackTitle("");
                    activity.stopBlinking();
                    break;
            }
            // The playing mark follows the service.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            // The position defaults to 0 without the extra; the seek bar is null after onStop
            // until updatePlaybackUi looks it up again.
            int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
            if (activity.seekBar != null) {
                activity.seekBar.setProgress(position);
            }
            activity.setCurrentTime(TimeFormatter.format(position));
        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            // A null or empty text shows the no_track string.
            activity.setTrackTitle(text == null || text.length() == 0 ? activity.getString(R.string.no_track) : text);
        } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the title as it was.
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }

}
