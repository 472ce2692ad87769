/*
 * Turns the audio service's broadcasts into updates of the activity's player controls. State
 * changes switch the play and pause buttons, the seek bar, the time blinking and the title.
 * Position changes move the seek bar and the time text, and now-playing text and error messages go
 * to the title. Every broadcast is ignored unless the service holds the activity's own playlist,
 * so playback of another playlist never touches these controls.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63643$AudioServiceReceiver extends BroadcastReceiver {
  /**
   * The screen whose views and fields every handler reads and writes; it is fixed at construction.
   */
  final Audio63643 activity;
  
  public Audio63643$AudioServiceReceiver(Audio63643 activity) {
    this.activity = activity;
  }
  
  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    Audio63643 activity = this.activity;
    // isPlaylistPlaying only compares the service's playlist with the activity's. A paused or
    // stopped track of this playlist still passes, while broadcasts about another playlist are
    // dropped here.
    if (activity.isPlaylistPlaying()) {
      if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
        intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; valueOf throws on a null or unknown
        // name.
        switch (PlayerState.valueOf(state)) {
          case Preparing:
            if (this.activity.playerService != null) {
              // A new track is loading. The title comes from the service, the pause button shows,
              // and progress is zeroed before the first position broadcast arrives.
              this.activity.setTrackTitle(this.activity.playerService.getNowPlayingText());
            }
            this.activity.updatePlayPauseButtons(true);
            this.activity.stopBlinkingTime();
            if (this.activity.seekBar != null) {
              this.activity.seekBar.setProgress(0);
            }
            this.activity.setCurrentTimeText("0:00");
            break;
          case Stopped:
            this.activity.resetProgress();
            this.activity.updatePlayPauseButtons(false);
            this.activity.stopBlinkingTime();
            // A title equal to the no-track string is kept, and any other title is blanked, so a
            // stopped player shows no stale track name.
            if ((this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
              this.activity.setTrackTitle("");
            }
            break;
          case Playing:
            this.activity.updateSeekBar();
            this.activity.updatePlayPauseButtons(true);
            this.activity.stopBlinkingTime();
            break;
          case Paused:
            this.activity.updatePlayPauseButtons(false);
            // Blinking the current time marks the paused state; every other state stops the
            // blinking and leaves the time visible.
            this.activity.startBlinkingTime();
            break;
          default:
            break;
        }
        // Rows are redrawn after every state change so each row can show the new state.
        BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
        if (listAdapter != null) {
          listAdapter.notifyDataSetChanged();
        }
      } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
        if (this.activity.seekBar != null) {
          // The position is used both as seek bar progress and as input to TimeFormatter, so it is
          // in the same units as the seek bar maximum set by updateSeekBar.
          int seekPosition = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(seekPosition);
          this.activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          // Empty or missing text becomes the no-track string. Otherwise, while the service is
          // stopped and the title is not already the no-track string, the new text is replaced by
          // an empty title.
          nowPlayingText = this.activity.getString(R.string.no_track);
        } else if ((this.activity.playerService != null) && (this.activity.playerService.getState() == PlayerState.Stopped) && (this.activity.statusText != null) && (!this.activity.statusText.equals(this.activity.getString(R.string.no_track)))) {
          nowPlayingText = "";
        }
        this.activity.setTrackTitle(nowPlayingText);
      } else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
          && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
        // TRACK_CHANGED fails the first test and does nothing here; only ERROR reaches this
        // branch, and a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          this.activity.setTrackTitle(errorMessage);
        }
      }
    }
  }
}
