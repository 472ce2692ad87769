/*
 * Fallback runnable for Audio63489 that still shows dialog 2, built only from the item. The title
 * and comment come from the item, while artist, album, year and stream text are left blank. Dialog
 * 3 is removed and the track-info state and task are cleared first.
 */
package com.dorvitor.english;

final class ShowTrackInfoErrorTask3
	implements Runnable
{
	final Audio63489 activity;
	final AudioItem item;

	ShowTrackInfoErrorTask3(Audio63489 paramAudio, AudioItem paramAudioItem)
	{
		activity = paramAudio;
		item = paramAudioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio63489.resetTrackInfo(activity);
		Audio63489.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoComment = item.getComment();
		Audio63489.updateTrackInfoDisplay(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// The analytics label marks this as the error path, distinct from the metadata path.
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
