/*
 * Updates the audio screen's controls from the playback service's broadcasts, but only while the
 * service is playing the screen's own playlist; otherwise every broadcast is dropped. Player state
 * changes drive the play/pause buttons, the blinking current time and the seek bar, and then the
 * list is redrawn. Position updates move the seek bar, and text updates and errors become the
 * track title. The activity's statusText is compared with the no_track string so that a
 * placeholder title stays in place when playback stops.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio63649$AudioServiceReceiver extends BroadcastReceiver {
  final Audio63649 activity;

  public Audio63649$AudioServiceReceiver(Audio63649 audio63649) {
    activity = audio63649;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // isPlayingPlaylist is false while the service is unbound or holds another playlist, so
    // playback from elsewhere never touches these controls.
    if (this.activity.isPlayingPlaylist()) {
      if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dorvitor.english.extra.STATE");
        intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
        // The STATE extra carries a PlayerState constant name, which valueOf turns back into the
        // enum.
        switch (PlayerState.valueOf(state)) {
        case Preparing:
          if (this.activity.audioService != null) {
            this.activity.setTrackTitle(this.activity.audioService.getNowPlayingText());
          }
          // Preparing counts as playing for the buttons, so pause shows while the track loads and
          // the time restarts at 0:00.
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopBlinking();
          if (this.activity.seekBar != null) {
            this.activity.seekBar.setProgress(0);
          }
          this.activity.setCurrentTime("0:00");
          break;
        case Stopped:
          this.activity.resetSeekBar();
          this.activity.updatePlayPauseButtons(false);
          this.activity.stopBlinking();
          // Clears the title on stop unless it already shows the no_track placeholder, which is
          // kept.
          if (this.activity.statusText != null
              && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
            this.activity.setTrackTitle("");
          }
          break;
        case Playing:
          // updateSeekBar reads duration and position from the service and, while it is playing,
          // posts the progress runnable.
          this.activity.updateSeekBar();
          this.activity.updatePlayPauseButtons(true);
          this.activity.stopBlinking();
          break;
        case Paused:
          this.activity.updatePlayPauseButtons(false);
          this.activity.startBlinking();
          break;
        default:
          break;
        }
        // The rows are redrawn after every state change so the list reflects the new player state.
        BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
        if (this.activity.seekBar != null) {
          // The position is in the same units as the seek bar's max, which updateSeekBar sets from
          // the service's duration.
          int j = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
          this.activity.seekBar.setProgress(j);
          this.activity.setCurrentTime(TimeFormatter.format(j));
        }
      }
      else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String str = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
        // Missing or empty text becomes the no_track placeholder. Non-empty text is blanked when
        // the service is stopped and the title isn't the placeholder, which matches the Stopped
        // case.
        if ((str != null) && (str.length() != 0)) {
          if ((this.activity.audioService != null) && (this.activity.audioService.getState() == PlayerState.Stopped)
              && (this.activity.statusText != null)
              && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
            str = "";
          }
        }
        else {
          str = this.activity.getString(R.string.no_track);
        }
        this.activity.setTrackTitle(str);
      }
      else if (!"com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)
          && "com.dorvitor.english.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
        if (message != null) {
          this.activity.setTrackTitle(message);
        }
      }
    }
  }
}
