package com.dorvitor.english;

/**
 * Error path for Audio63492. It shows dialog 2 with only the item title and comment, all other
 * fields blank.
 */
final class AltFileInfoErrorRunnable implements Runnable
{
	final Audio63492 activity;
	final AudioItem item;

	AltFileInfoErrorRunnable(Audio63492 a_, AudioItem item_)
	{
		super();
		activity = a_;
		item = item_;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearPendingItem();
		// Clears the task before the dialog is shown.
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoExtra = item.getComment();
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
