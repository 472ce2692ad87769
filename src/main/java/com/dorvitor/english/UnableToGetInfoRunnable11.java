/*
 * Closes loading dialog 3 on Audio63491 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable11 implements Runnable
{
	final Audio63491 activity;

	UnableToGetInfoRunnable11(Audio63491 a_)
	{
		super();
		activity = a_;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
