/*
 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts for Audio63672, which
 * registers it in onStart; onReceive only compares the action and changes nothing in the activity.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63672$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63672 activity;

	public Audio63672$SetRingtoneReceiver(Audio63672 activ)
	{
		activity = activ;
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.dorvitor.english.SetRingtoneService.ERROR".equals(action);
        }
    }
}
