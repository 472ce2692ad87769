/*
 * Cancelling the attached dialog clears showingTrackInfo, the same reset DismissClickListener
 * makes on a button press.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener
{
	final Audio63653 activity;

	DismissCancelListener(Audio63653 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.showingTrackInfo = false;
	}
}
