package com.dorvitor.english;

/**
 * Error path. It shows dialog 2 with only the item title and d(), all other fields blank.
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
		activity.cancelLoadingTrackInfo();
		// Clears the task before the dialog is shown.
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.c();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoExtra = item.d();
		activity.updateTrackInfoMessage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.b("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
