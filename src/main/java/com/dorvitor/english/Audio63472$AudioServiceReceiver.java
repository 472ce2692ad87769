/*
 * Turns the audio service's broadcasts into updates of the owning Audio63472 screen: the play and
 * pause buttons, seek bar, elapsed time, title line and the paused-time blinker. Every broadcast
 * is dropped unless the screen's playlist is the one the service holds, so playback started from
 * another screen never moves these controls. The receiver reads and writes the activity's
 * package-visible fields directly (seekBar, timeBlinker, timeCurrentView, statusText,
 * audioService), so those fields are state shared by both classes. The activity creates and
 * registers it in onStart and unregisters it in onStop.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63472$AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Owning screen, fixed at construction. Every UI change this receiver makes goes through it.
     */
    final Audio63472 activity;

    public Audio63472$AudioServiceReceiver(Audio63472 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // isPlayingPlaylist is false when the service is unbound, the screen has no playlist, or
        // the service holds a different playlist. Any of these discards the broadcast, including
        // POSITION_CHANGED and ERROR.
        if (!activity.isPlayingPlaylist()) {
            return;
        }

        if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
            final String stateText = intent.getStringExtra("com.dorvitor.english.extra.STATE");
            intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold the exact name of a PlayerState constant. Enum.valueOf
            // throws on null or unknown text, and nothing here catches it.
            switch (PlayerState.valueOf(stateText)) {
                case Playing:
                    activity.refreshPlayerControls();
                    activity.updatePlayPauseButtons(true);
                    // Stopping the blinker and then forcing the time view VISIBLE keeps the
                    // elapsed time from staying in whatever visibility the last blink left it.
                    if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                        activity.timeBlinker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused is the only state that starts timeBlinker. Playing, Stopped and
                // Preparing stop it.
                case Paused:
                    // A pause keeps the seek bar and time where they are and starts blinking the
                    // elapsed time instead.
                    activity.updatePlayPauseButtons(false);
                    if (activity.timeBlinker != null) {
                        activity.timeBlinker.start();
                    }
                    break;
                case Stopped:
                    // onStop clears activity.seekBar, so this branch looks the bar up again before
                    // resetting it. The other branches skip the update when it is null.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setCurrentTime("0:00"); //$NON-NLS-1$
                    activity.updatePlayPauseButtons(false);
                    if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                        activity.timeBlinker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // The title is blanked only when it shows something other than the no_track
                    // text, so a "no track" message survives a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                case Preparing:
                    // Preparing shows the service's now-playing text and the pause button before
                    // any audio plays, and it rewinds the bar and time to 0:00 for the new track.
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                        activity.timeBlinker.stop();
                        activity.timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00"); //$NON-NLS-1$
                    break;
                default:
                    break;
            }

            // Any state change redraws every row so the list reflects the new player state. The
            // adapter is absent until updateList has attached one.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
            // The position extra uses the same unit as the bar's maximum, which
            // refreshPlayerControls sets from audioService.getDuration(). A missing extra reads as
            // 0 and shows "0:00".
            if (activity.seekBar != null) {
                int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(position);
                activity.setCurrentTime(TimeFormatter.format(position)); //$NON-NLS-1$
            }
        } else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            final String artistAndTitle = intent.getStringExtra(
                    "com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            String title;
            // Three cases: empty or missing text shows no_track; a stopped service with a title
            // other than no_track showing gives a blank title; anything else shows the text. For
            // example, "A - Song" while playing appears as is, but while stopped over "A - Song"
            // it becomes "".
            if (artistAndTitle == null || artistAndTitle.length() == 0) {
                title = activity.getString(R.string.no_track);
            } else {
                if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = artistAndTitle;
                    }
                } else {
                    title = artistAndTitle;
                }
            }
            activity.setTrackTitle(title);
        } else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to do when the track changes.
        } else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra(
                    "com.dorvitor.english.extra.ERROR_MESSAGE");
            // Error text replaces the title only when the extra is present. The player controls
            // are left as they are.
            if (errorText != null) {
                activity.setTrackTitle(errorText);
            }
        }
    }

}
