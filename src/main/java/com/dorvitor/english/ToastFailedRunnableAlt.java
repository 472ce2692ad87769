/*
 * Removes dialog 3 and then shows a long toast reporting that track info could not be obtained.
 */
package com.dorvitor.english;

import android.widget.Toast;

final class ToastFailedRunnableAlt implements Runnable
{
	final Audio63466 audio;
	
	ToastFailedRunnableAlt(final Audio63466 a) {
		this.audio = a;
	}		
	
	@Override
	public final void run() 
	{
       audio.removeDialog(3);
	   Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
