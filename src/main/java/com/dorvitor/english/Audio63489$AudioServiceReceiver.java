/*
 * Turns the audio service's broadcasts into screen updates on an Audio63489 activity. onReceive
 * first drops every broadcast unless the activity's playlist is the one the service holds, then
 * dispatches on the action string. A state change drives the pause blink, the play and pause
 * buttons and the progress display, and redraws the list; position, now-playing text and error
 * actions each update one part of the controls.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Receives AudioService broadcasts for Audio63489: the player's state, position, now-playing text
 * and errors. They change the screen only while the service plays this screen's playlist.
 */
public class Audio63489$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63489 activity;

    public Audio63489$AudioServiceReceiver(Audio63489 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Checked before the action is read, so titles and errors about another playlist leave
        // this screen alone.
        if (!activity.isPlaylistPlaying()) {
            return;
        }
        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
            PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.dorvitor.english.extra.STATE"));
            activity.showPaused(state == PlayerState.Paused);
            // Playing hands over to updateProgressUi; other states show the pause button only
            // while Preparing.
            if (state == PlayerState.Playing) {
                activity.updateProgressUi();
            } else {
                activity.showPlaying(state == PlayerState.Preparing);
            }
            // A track that stopped or is being prepared starts again at 0:00.
            if (state == PlayerState.Stopped || state == PlayerState.Preparing) {
                activity.seekBar.setProgress(0);
                activity.setCurrentTimeText("0:00");
            }
            if (state == PlayerState.Preparing) {
                activity.setTrackTitle(activity.audioService.getNowPlayingText());
            }
            ((BaseAdapter) activity.getListAdapter()).notifyDataSetChanged();
        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(position);
            activity.setCurrentTimeText(TimeFormatter.format(position));
        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String title = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            // A missing or empty text falls back to the no_track string.
            activity.setTrackTitle(title != null && title.length() > 0 ? title : activity.getString(R.string.no_track));
        } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            if (message != null) {
                activity.setTrackTitle(message);
            }
        }
    }
}
