/*
 * Updates the Audio63669 screen from audio service broadcasts: state changes, position updates,
 * now-playing text and errors. Each update goes to the title, seek bar, time label, play/pause
 * buttons and progress ticker. Every broadcast is ignored unless the service is playing the
 * playlist shown in the activity, so playback started from another screen leaves these controls
 * alone. State names arrive as strings and are mapped back to PlayerState; a name that can't be
 * mapped skips the state switch but still refreshes the list.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Updates the player controls from audio service broadcasts
public class Audio63669$AudioServiceReceiver extends BroadcastReceiver {
      final Audio63669 activity;
      
      /**
       * Returns null for a missing extra or for a name that is not a PlayerState constant, so a
       * malformed broadcast cannot throw out of onReceive.
       */
      private static PlayerState parseState(String name) {
      if(name == null)
      {
         return null;
      }
      try
      {
         return PlayerState.valueOf(name);
      }
      catch(IllegalArgumentException e)
      {
         return null;
      }
      }
      
      public Audio63669$AudioServiceReceiver(Audio63669 activity) {
      super();
      this.activity = activity;
      }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(activity.isPlayingCurrentPlaylist())
      {
         if("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action))
         {
            String stateName = intent.getStringExtra("com.dorvitor.english.extra.STATE");
            PlayerState state = parseState(stateName);
            if(state != null)
            {
               switch(state)
               {
                  
                  // Preparing means a new track is starting: the title is taken from the service,
                  // the pause button is shown and the time resets to 0:00 before any duration is
                  // known.
                  case Preparing:
                  if(activity.audioService != null)
                  {
                     activity.setTrackTitle(activity.audioService.getNowPlayingText());
                  }
                  activity.updatePlayPauseButtons(true);
                  activity.startTicker();
                  if(activity.seekBar != null)
                  {
                     activity.seekBar.setProgress(0);
                  }
                  activity.setCurrentTimeText("0:00");
                  break;
                  
                  case Stopped:
                  activity.resetSeekBar();
                  activity.updatePlayPauseButtons(false);
                  activity.stopTicker();
                  // The title is blanked on stop unless it already shows the no-track string, so
                  // that placeholder survives a stop.
                  if(activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                  {
                     activity.setTrackTitle("");
                  }
                  break;
                  
                  case Playing:
                  activity.updateSeekBar();
                  activity.updatePlayPauseButtons(true);
                  activity.startTicker();
                  break;
                  
                  case Paused:
                  activity.updatePlayPauseButtons(false);
                  activity.stopTicker();
                  break;
                  
                  default:
                  break;
               }
            }
            // Runs after every state broadcast, even one whose name could not be parsed, so the
            // list rows redraw against the new state.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if(adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action))
         {
            if(activity.seekBar != null)
            {
               // A missing position extra counts as 0, and the same value drives both the bar and
               // the time label so they stay in step.
               int position = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
               activity.seekBar.setProgress(position);
               activity.setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else if("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String text = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
            // An empty or missing text falls back to the no-track string. While the service is
            // stopped, any other text is blanked unless the no-track string is already showing,
            // which matches the Stopped case above.
            if(text == null || text.length() == 0)
            {
               text = activity.getString(R.string.no_track);
            }
            else if(activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !(activity.statusText.equals(activity.getString(R.string.no_track))))
            {
               text = "";
            }
            activity.setTrackTitle(text);
         }
         else if("com.dorvitor.english.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
            // Only a present message replaces the title; an error broadcast without one leaves the
            // title as it was.
            if(errorMessage != null)
            {
               activity.setTrackTitle(errorMessage);
            }
         }
      }
   }
}
