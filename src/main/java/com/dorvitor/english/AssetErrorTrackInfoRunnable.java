/*
 * Shows track info built only from the item after a lookup failure. Title and comment come from
 * the item, the other fields are blank and the scroll is reset. Then dialog 3 is swapped for
 * dialog 2 and the error path is logged.
 */
package com.dorvitor.english;

final class AssetErrorTrackInfoRunnable implements Runnable
{
	final AudioItem item;
	final Audio63666 activity;

	AssetErrorTrackInfoRunnable(final Audio63666 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	public final void run()
	{
		activity.removeDialog(3);

		activity.pendingInfoItem = null;
		activity.trackInfoTask = null;

		activity.infoTitle = item.getTitle();

		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.getComment();

		activity.infoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.showDialog(2);

		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
