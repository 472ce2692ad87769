/*
 * Turns the audio service's broadcasts into updates of the screen's play and pause buttons, seek
 * bar, time labels and track title. It keeps the screen passed to its constructor and reads and
 * writes that screen's package-visible fields and views directly. Each message is ignored unless
 * the screen's playlist matches the one the service holds, so broadcasts about another playlist
 * never change this screen. A state change also rebuilds the list rows through the adapter, while
 * position, title and error messages each touch only their own view.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio63645$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose fields and views are updated; it is set once in the constructor and never
     * replaced.
     */
    final Audio63645 activity;
    
    public Audio63645$AudioServiceReceiver(Audio63645 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String messageType = intent.getAction();

        // isPlayingCurrentPlaylist is false while either the service or the screen's playlist is
        // null, so nothing is handled until both exist.
        if (activity.isPlayingCurrentPlaylist())
        {
            if ("com.dorvitor.english.broadcast.STATE_CHANGED".equals(messageType))
            {
                String stringExtra = intent.getStringExtra("com.dorvitor.english.extra.STATE");
                intent.getIntExtra("com.dorvitor.english.extra.PLAYER_TYPE", 0);

                // valueOf needs the extra to be the exact name of a PlayerState constant; a null
                // or unknown name throws before the switch is reached.
                PlayerState state = PlayerState.valueOf(stringExtra);
                switch (state)
                {
                    // Preparing shows the pause button and resets progress and time to zero, so a
                    // new track starts from 0:00 instead of keeping the previous track's position.
                    case Preparing:
                        if (activity.audioService != null)
                        {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayPauseButtons(true);
                        // Stopping the blinker and forcing the time visible undoes what the Paused
                        // case started.
                        if (activity.timeBlinker != null && activity.currentTimeView != null)
                        {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        break;

                    // Stopped looks the seek bar up again because onStop sets the field to null.
                    // The title is blanked only when it is not already the no-track text, so that
                    // placeholder survives a stop.
                    case Stopped:
                        // Update seek bar
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.timeBlinker != null && activity.currentTimeView != null)
                        {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (activity.statusText != null
                                && !activity.statusText.equals(activity.getString(R.string.no_track)))
                            activity.setTrackTitle("");
                        break;

                    // updateSeekBar reloads the maximum, position and total time from the service
                    // and, while it plays, posts the periodic progress updater.
                    case Playing:
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.timeBlinker != null && activity.currentTimeView != null)
                        {
                            activity.timeBlinker.stop();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button but leaves the seek bar and time at the paused
                    // position, where the blinker then flashes the time.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        // Only Paused starts the blinker. Every other state stops it.
                        if (activity.timeBlinker != null)
                            activity.timeBlinker.start();
                        break;
                        
                    default:
                        break;
                }

                // Refresh the item
                BaseAdapter baseAdapter = 
                        (BaseAdapter) activity.getListAdapter();
                // The visible rows are rebuilt after any state message so they match the new
                // player state; the null check covers a broadcast that arrives before the adapter
                // exists.
                if (baseAdapter != null)
                    baseAdapter.notifyDataSetChanged();
            }
            else if ("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(messageType))
            {
                if (activity.seekBar != null)
                {
                    // The position is used both as seek bar progress and, formatted, as the time
                    // label, so it has to be in the same unit as the maximum that updateSeekBar
                    // takes from getDuration. A missing extra gives 0.
                    int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(messageType))
            {
                // Extract the track title text
                String nowPlayingText = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no-track text. A real title is blanked
                // instead when the service is stopped and the screen shows something other than
                // that text, which keeps the empty title that the Stopped case set.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = activity.getString(R.string.no_track);
                else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped &&
                         activity.statusText != null && ! activity.statusText.equals(activity.getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(messageType))
            {
            }
            else if ("com.dorvitor.english.broadcast.ERROR".equals(messageType))
            {
                // Extract error message text
                String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
                // A missing message leaves the current title as it is.
                if (errorMessage != null)
                {
                    // Update the track title text
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
