/*
 * On the error path, closes loading dialog 3, clears the pending item and info task, and shows the
 * info dialog with its scroll position reset to zero.
 */
package com.dorvitor.english;

/**
 * Error path. It shows dialog 2 with only the item title and comment, all other fields blank.
 */
final class FileInfoErrorRunnable2 implements Runnable
{
	final Audio63491 activity;
	final AudioItem item;

	FileInfoErrorRunnable2(Audio63491 a_, AudioItem item_)
	{
		super();
		activity = a_;
		item = item_;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoItem = null;
		activity.infoTask = null;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getComment();
		// A zero offset opens the dialog at its top instead of the position where a previous
		// dialog was left.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
