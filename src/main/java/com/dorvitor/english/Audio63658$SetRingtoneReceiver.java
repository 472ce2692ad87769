/*
 * Broadcast receiver for the results of setting a ringtone. onReceive compares the action with the
 * RINGTONE_SET and ERROR strings of SetRingtoneService, but changes no state and shows nothing in
 * either case.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63658$SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63658 audio;

    public Audio63658$SetRingtoneReceiver(Audio63658 audio) {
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
