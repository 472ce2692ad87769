/*
 * Registered by the Audio63653 screen for the SetRingtoneService success and error broadcasts;
 * neither action changes the screen or any of its state.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

	public class Audio63653$SetRingtoneReceiver
		extends BroadcastReceiver {
		final Audio63653 activity;
		public Audio63653$SetRingtoneReceiver(Audio63653 activity) {
			super();
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();				
			if ("com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
