/*
 * Removes dialog 3, then shows a long toast with the unable-to-get-track-info message.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable5 implements Runnable
{
	final Audio63653 activity;
	
	UnableToGetInfoRunnable5(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
