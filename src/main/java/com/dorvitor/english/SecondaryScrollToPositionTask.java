package com.dorvitor.english;

import android.widget.ScrollView;

/**
 * infoScrollY is read at run time, not when the task is constructed.
 */
final class SecondaryScrollToPositionTask implements Runnable {
	
	final Audio63645 audio;
	final ScrollView scrollView;
	
	SecondaryScrollToPositionTask(Audio63645 audio, ScrollView scrollView) {
		this.audio = audio;
		this.scrollView = scrollView;
	}
	
	@Override
	public final void run() {
		this.scrollView.scrollTo(0, this.audio.infoScrollY);
	}
}
