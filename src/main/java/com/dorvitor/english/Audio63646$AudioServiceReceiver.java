/*
 * Turns the audio service's playback broadcasts into updates of the owning Audio63646 screen, but
 * only while the service holds the same playlist as the screen (isServicePlayingPlaylist). A state
 * change sets the play/pause buttons, the blinking of the elapsed time, the seek bar and a redraw
 * of the list. A position change moves the seek bar and the elapsed time, and now-playing text and
 * error broadcasts replace the track title. The receiver reads and writes the activity's
 * package-visible fields directly; the activity registers it in onStart and unregisters it in
 * onStop, so it only runs between those two calls.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * This class is used to receive broadcasts from the audio service.
 */
public class Audio63646$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Screen whose fields and helper methods every branch below updates; set once by the
     * constructor and never replaced.
     */
    final Audio63646 activity;

    public Audio63646$AudioServiceReceiver(Audio63646 activity) {
        super();
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.content.BroadcastReceiver#onReceive(
     * android.content.Context, android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts about any other playlist are dropped whole, so a track played from elsewhere
        // never moves this screen's seek bar or title.
        if (activity.isServicePlayingPlaylist()) {

            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                // Update the play/pause button.
                PlayerState state = PlayerState.valueOf(stateName);
                // The state comes from Enum.valueOf on the STATE extra, which throws
                // IllegalArgumentException for a name that is not a PlayerState constant and
                // NullPointerException when the extra is missing, so senders of STATE_CHANGED have
                // to include a valid name.
                switch (state) {
                    // Preparing means a new track is being set up: the title is refreshed from the
                    // service, the pause button is shown, and the seek bar and elapsed time go
                    // back to 0 and 0:00 before any POSITION_CHANGED arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        // Stopping the blinker does not by itself set the time text's visibility
                        // here, so it is forced back to VISIBLE afterwards; both fields are
                        // checked because either may be null.
                        if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                            activity.timeBlinker.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    // Paused shows the play button and starts the elapsed time blinking; the seek
                    // bar is left where it is, so the paused position stays visible.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null) {
                            activity.timeBlinker.start();
                        }
                        break;
                    case Playing:
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // schedules progressRunnable, then shows the pause button and a steady,
                        // visible time.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                            activity.timeBlinker.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again here before
                        // being reset to 0; the other branches simply skip a null seek bar.
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");

                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null && activity.timeCurrentView != null) {
                            activity.timeBlinker.stop();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track text, so
                        // that placeholder survives a stop; statusText holds the last title passed
                        // to setTrackTitle.
                        if (activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Update the views to reflect the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                // Every list row is redrawn after any state change so rows can show the new state;
                // the adapter stays null until updateListAdapter has set one.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED is ignored while no seek bar is cached. The SEEK_POSITION extra
                // defaults to 0 and serves both as seek bar progress and as input to
                // TimeFormatter.format, so it must be in the same units as the maximum set by
                // updateSeekBar.
                if (activity.seekBar != null) {
                    int pos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(pos);
                    activity.setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the screen to reflect the track and artist of the currently playing song.
                String desc = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track placeholder. A real text that
                // arrives while the service is Stopped is blanked instead, unless the placeholder
                // is already showing, which matches what the Stopped branch above does.
                if (desc == null || desc.length() == 0) {
                    desc = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                    && activity.audioService.getState() == PlayerState.Stopped) {
                    if (activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        desc = "";
                    }
                }
                activity.setTrackTitle(desc);
            }
            else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.dorvitor.english.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title in place; any other message takes the
                // title slot until the next state or text broadcast replaces it.
                String message = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }
}
