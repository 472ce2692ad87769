package com.dorvitor.english;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Listener class for ringtone set notifications. */
public class Audio63666$SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Constructor.
	 */
	public Audio63666$SetRingtoneReceiver(

	Audio63666 activity

	) {
		super();
		this.activity = activity;
	}

	final Audio63666 activity;

	/*
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive( Context context, Intent intent ) {
		// Both ringtone results are accepted and then ignored, so neither success nor failure of
		// SetRingtoneService changes anything on this screen.
		String action = intent.getAction();
		if( "com.dorvitor.english.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			// Nothing to do.
		}
		else if( "com.dorvitor.english.SetRingtoneService.ERROR".equals( action ) ) {
			// Nothing to do.
		}
	}
}
