package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63676$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63676 activity;

	public Audio63676$SetRingtoneReceiver(Audio63676 activity) {
		this.activity = activity;
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR; both are received and ignored.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Results from the set-ringtone service need no handling here
	}
}
