/*
 * Turns the audio service's broadcasts into updates on the audio screen. State changes drive the
 * play and pause buttons, the progress timer, the seek bar and the title. Position broadcasts move
 * the seek bar and current time, and now-playing text and error broadcasts set the title. Every
 * broadcast is dropped unless the activity's playlist is the one the service holds, so playback of
 * another list leaves this screen alone. The receiver reads and writes the activity's
 * package-visible fields directly. The activity registers it in onStart and unregisters it in
 * onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63478$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * The screen this receiver updates, set once by the constructor when the activity creates the
     * receiver in onStart.
     */
    final Audio63478 activity;

    public Audio63478$AudioServiceReceiver(Audio63478 audio63478) {
        this.activity = audio63478;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaylistActive is false with no service reference or when the service holds another
        // playlist, and then every action below is skipped.
        boolean playlistActive = this.activity.isPlaylistActive();
        if (playlistActive) {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws on a null or unknown name, so the STATE extra must
                // carry a valid enum constant name.
                PlayerState rawState = PlayerState.valueOf(extra);
                switch (rawState) {
                    case Preparing:
                        // A track is starting: show its title from the service, switch to the
                        // pause button, run the timer and reset position and time to zero before
                        // progress arrives.
                        if (this.activity.audioService != null) {
                            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressTimer != null && this.activity.currentTimeView != null) {
                            this.activity.progressTimer.start();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before it is
                        // reset.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setCurrentTime("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.progressTimer != null && this.activity.currentTimeView != null) {
                            this.activity.progressTimer.stop();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stopped player blanks the title, but a null title or one already
                        // showing the no-track placeholder is left as it is.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTrackTitle("");
                            break;
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads the seek bar range, position, time labels and
                        // title from the service, and posts the progress updater when the service
                        // is playing.
                        this.activity.refreshPlaybackUi();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.progressTimer != null && this.activity.currentTimeView != null) {
                            this.activity.progressTimer.start();
                            this.activity.currentTimeView.setVisibility(View.VISIBLE);
                            break;
                        }
                        break;
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        // Only a pause or a stop stops the timer; the other states keep it running.
                        if (this.activity.progressTimer != null) {
                            this.activity.progressTimer.stop();
                            break;
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every state case, so the list rows redraw for the new state.
                BaseAdapter ad = (BaseAdapter) this.activity.getListAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position uses the same scale as the duration that refreshPlaybackUi sets
                    // as the seek bar maximum; a missing extra reads as 0.
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track placeholder. Real text while the
                // service is stopped blanks the title instead, unless the title is null or already
                // the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = this.activity.getString(R.string.no_track);
                } else if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                this.activity.setTrackTitle(nowPlaying);
            } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded before this test and needs no handling here; only
                // ERROR shows its message as the title, and a null message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (error != null) {
                    this.activity.setTrackTitle(error);
                }
            }
        }
    }
}
