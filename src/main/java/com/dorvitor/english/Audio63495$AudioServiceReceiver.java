/*
 * Turns audio player broadcasts into updates of the host activity's buttons, seek bar, time
 * display and track title. Each event is dropped unless the service is playing the activity's own
 * playlist. A state change switches on the PlayerState named in the extra and then tells the list
 * adapter its data changed. Position events move the seek bar and time text, now-playing text
 * events set the title, and error events show their message as the title.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Handle audio service events and send updates to the activity
public class Audio63495$AudioServiceReceiver extends BroadcastReceiver {
	// Host activity
	final Audio63495 activity;
	
	/**
	 * The activity registers this receiver in onStart and unregisters and discards it in onStop,
	 * so the reference is only used while the activity is started.
	 */
	public Audio63495$AudioServiceReceiver(Audio63495 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only react to events while this activity's playlist is playing
		if(!activity.isPlayingThisPlaylist())
			return;
		
		if("com.dorvitor.english.broadcast.STATE_CHANGED".equals(action)) {
			String stateStr = intent.getStringExtra("com.dorvitor.english.extra.STATE");
			// valueOf throws for a name that is not a PlayerState constant and for a missing
			// extra; nothing here catches either.
			switch(PlayerState.valueOf(stateStr)) {
			case Playing:
				Audio63495.isPlayingUpdateEnabled();
				activity.updateSeekBar();
				Audio63495.setPlayingButtons(activity, true);
				Audio63495.stopBlinking(activity);
				break;
			case Paused:
				Audio63495.setPlayingButtons(activity, false);
				Audio63495.startBlinking(activity);
				break;
			case Stopped:
				Audio63495.resetSeekBar(activity);

				Audio63495.setPlayingButtons(activity, false);
				Audio63495.stopBlinking(activity);
				// On stop the title is blanked unless it already shows the no-track string, which
				// is then left in place.
				if(activity.statusText!=null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					activity.setTrackTitle("");
				}
				break;
			case Preparing:
				// Preparing takes the title from the service, shows the pause button, stops the
				// blink and zeroes the bar and time before the new track reports positions.
				if(activity.audioService!=null) {
					activity.setTrackTitle(activity.audioService.getNowPlayingText());
				}

				Audio63495.setPlayingButtons(activity, true);
				Audio63495.stopBlinking(activity);
				if(activity.progressBar!=null) {
					activity.progressBar.setProgress(0);
				}
				Audio63495.showCurrentTime(activity, "0:00");
				
				break;
			default:
				break;
			}

			// Runs after every STATE_CHANGED, including states that fall to default, so the rows
			// redraw with the new player state.
			BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
			if(adapter!=null) {
				adapter.notifyDataSetChanged();
			}
		} else if("com.dorvitor.english.broadcast.POSITION_CHANGED".equals(action)) {
			if(activity.progressBar!=null) {
				// A missing extra gives position 0; the same value sets the bar and, formatted by
				// formatTime, the current time text.
				int seekPos = intent.getIntExtra("com.dorvitor.english.extra.SEEK_POSITION", 0);
				activity.progressBar.setProgress(seekPos);
				Audio63495.showCurrentTime(activity, Audio63495.formatTime(seekPos));
			} else {
				Audio63495.isPositionLoggingEnabled();
			}
		} else if("com.dorvitor.english.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			Audio63495.isNowPlayingUpdateEnabled();
			String msg = intent.getStringExtra("com.dorvitor.english.extra.NOW_PLAYING_TEXT");
			// A missing or empty text shows the no-track string. A non-empty text becomes an empty
			// title when the service is stopped and the current title is not the no-track string.
			if(msg==null || msg.length()==0) {
				msg = activity.getString(R.string.no_track);
			} else {
				if(activity.audioService!=null && activity.audioService.getState()==PlayerState.Stopped
						&& activity.statusText!=null
						&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
					msg = "";
				}
			}
			activity.setTrackTitle(msg);
		} else if("com.dorvitor.english.broadcast.TRACK_CHANGED".equals(action)) {
			// Nothing to update
		} else if("com.dorvitor.english.broadcast.ERROR".equals(action)) {
			String errMsg = intent.getStringExtra("com.dorvitor.english.extra.ERROR_MESSAGE");
			// A missing message leaves the title unchanged.
			if(errMsg!=null) {
				activity.setTrackTitle(errMsg);
			}
		}
	}
}
