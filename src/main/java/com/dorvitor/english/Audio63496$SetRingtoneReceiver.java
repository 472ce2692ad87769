/*
 * Receives the ringtone service's result broadcasts for the owning screen; onReceive compares the
 * action with the set and error actions but changes nothing, and no toast or state change follows.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63496$SetRingtoneReceiver extends BroadcastReceiver
		{
			final Audio63496 activity;
			
			public Audio63496$SetRingtoneReceiver(Audio63496 activity) {
				this.activity = activity;
			}
			
			@Override
			public void onReceive(Context context, Intent broadcastIntent) {

				String action = broadcastIntent.getAction();

				if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action)) {
					"com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
				}
			}
		}
