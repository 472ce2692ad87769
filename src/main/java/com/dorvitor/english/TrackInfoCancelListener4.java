/*
 * Stops a pending track-info lookup on cancel: it cancels infoTask, clears it and the item, and
 * removes dialog 3. Nothing happens when no task is pending.
 */
package com.dorvitor.english;

import android.content.DialogInterface;

final class TrackInfoCancelListener4 implements DialogInterface.OnCancelListener {
	private final Audio63467 audio; TrackInfoCancelListener4(Audio63467 audio) { this.audio=audio; }
	public final void onCancel(DialogInterface dialog) { if(audio.infoTask != null) { audio.infoTask.cancel(true); audio.infoTask = null; audio.trackInfoItem = null; audio.removeDialog(3); } }
}
