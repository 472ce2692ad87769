/*
 * Shows track info without metadata by closing the loading dialog, clearing the pending task and
 * item, filling the fields from the item's title and comment, and opening dialog 2.
 */
package com.dorvitor.english;

final class ShowTrackInfoErrorTaskAlt2 implements Runnable
{
	final Audio63681 audio;
	final AudioItem item;
	
	ShowTrackInfoErrorTaskAlt2(Audio63681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// remove loading dialog
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		// build track info strings
		audio.trackInfoTitle = item.getTitle();
		// The remaining fields are set to empty so that text from a previously shown track does
		// not linger.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoComment = item.getComment();
		// reset scroll position
		audio.resetTrackInfoScroll();
		// show info
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
