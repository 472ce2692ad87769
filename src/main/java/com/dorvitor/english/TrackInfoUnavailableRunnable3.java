/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string. Unlike the
 * error path, it shows no info dialog and leaves the lookup task and item as they are.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable3 implements Runnable
{
	final Audio63679 playerActivity;

	TrackInfoUnavailableRunnable3(Audio63679 playerActivity)
		{
		super();
		this.playerActivity = playerActivity;
		}

	@Override
	public void run()
		{
		this.playerActivity.removeDialog(3);

		Toast.makeText(this.playerActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
