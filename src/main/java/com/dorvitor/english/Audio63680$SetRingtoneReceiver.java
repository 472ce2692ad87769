/*
 * Listens for the ringtone service's success and error broadcasts for the audio screen. Both
 * actions are matched by exact string, but neither changes anything.
 */
package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives broadcasts from the ringtone service.
 */
public class Audio63680$SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63680 audio;
	
	public Audio63680$SetRingtoneReceiver(Audio63680 audio) 
	{
		super();
		this.audio = audio;
	}

	@Override
	public void onReceive( Context context, 
			               Intent intent ) {
		
		String action = intent.getAction();
		
		if ( "com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			// Nothing to do
		} else if ("com.dorvitor.english.SetRingtoneService.ERROR".equals( action )) {
			// Nothing to do
		}
	}
}
