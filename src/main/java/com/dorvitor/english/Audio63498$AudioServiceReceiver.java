/*
 * Mirrors the audio service's broadcasts onto the Audio63498 screen. State changes, seek
 * positions, now-playing text and errors update the track title, the play/pause buttons, the seek
 * bar, the time label and the blink ticker. Every broadcast is ignored unless
 * isPlayingThisPlaylist says the service holds the playlist this screen shows. The receiver keeps
 * the activity it was built with and works through that activity's package-visible fields and
 * static helpers. It relies on onStart registering it and onStop unregistering it, so it only runs
 * while the screen is started.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63498$AudioServiceReceiver extends BroadcastReceiver {
    final Audio63498 activity;

    public Audio63498$AudioServiceReceiver(Audio63498 audio) {
        this.activity = audio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The playlist check comes first, so broadcasts about another screen's playlist leave this
        // screen untouched.
        if (activity.isPlayingThisPlaylist()) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for a name that is not a PlayerState constant, so a
                // STATE_CHANGED sender has to supply a valid name.
                switch (PlayerState.valueOf(state)) {
                    // A new track is being prepared. The title comes from the service, the pause
                    // button shows, and the bar and time label restart at zero before any position
                    // broadcast arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        Audio63498.showPlayingState(activity, true);
                        Audio63498.stopBlinking(activity);
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        Audio63498.showCurrentTime(activity, "0:00");
                        break;
                    case Stopped:
                        Audio63498.resetProgress(activity);
                        Audio63498.showPlayingState(activity, false);
                        Audio63498.stopBlinking(activity);
                        // The title is cleared only when it isn't already the no-track text, so
                        // that message survives a stop.
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackControls re-reads duration and position from the service
                        // and reposts the one-second progress updater while the service is
                        // playing.
                        activity.refreshPlaybackControls();
                        Audio63498.showPlayingState(activity, true);
                        Audio63498.stopBlinking(activity);
                        break;
                    case Paused:
                        Audio63498.showPlayingState(activity, false);
                        // The time label keeps blinking until a Preparing, Stopped or Playing
                        // broadcast calls stopBlinking.
                        Audio63498.startBlinking(activity);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that list content depending on
                // playlist state follows the service.
                BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // Position broadcasts are dropped until a seek bar has been found. The same
                    // value feeds the bar and formatTime, so it has to be in the bar's units,
                    // which refreshPlaybackControls sets from the service's duration.
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    Audio63498.showCurrentTime(activity, Audio63498.formatTime(position));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // Example: the text "Song" while the service is Stopped and the title reads
                // something other than no-track becomes "", which clears the title. A null or
                // empty text shows the no-track string instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                activity.setTrackTitle(nowPlaying);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and TRACK_CHANGED takes no action. A missing
                // message leaves the current title in place.
                String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
