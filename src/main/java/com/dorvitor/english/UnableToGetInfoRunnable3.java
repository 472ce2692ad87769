package com.dorvitor.english;

import android.widget.Toast;

final class UnableToGetInfoRunnable3 implements Runnable {

	/** Reference to the host component. */
	final Audio63643 audio;


	/**
	 * Run-able task for showing an unable-to-get-info toast.
	 * 
	 * @param host
	 *            the component to initialize with.
	 */
	UnableToGetInfoRunnable3(Audio63643 host) {
		audio = host;
	}


	@Override
	public final void run() {
		// Only the dialog is removed and a toast is shown. The info task, the loading state and
		// showingTrackInfo are left as they are.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
