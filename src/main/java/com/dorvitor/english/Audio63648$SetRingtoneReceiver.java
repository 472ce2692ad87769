/*
 * Receives ringtone service results once onStart registers it. onReceive reads the action and
 * compares it with the set and error actions, and neither outcome changes the activity or shows
 * anything.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63648$SetRingtoneReceiver extends BroadcastReceiver {
		final Audio63648 audio;
		
		public Audio63648$SetRingtoneReceiver(Audio63648 audio) {
			super();
			this.audio = audio;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
