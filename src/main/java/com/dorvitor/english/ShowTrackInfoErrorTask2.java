/*
 * Shows track info without metadata: it closes the loading dialog, clears the pending item and
 * task, fills the fields from the item's title and comment only, and opens dialog 2.
 */
package com.dorvitor.english;

final class ShowTrackInfoErrorTask2 implements Runnable
{
	final Audio63680 audio;
	final AudioItem item;
	
	ShowTrackInfoErrorTask2(Audio63680 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// remove loading dialog
		audio.removeDialog(3);
		audio.mCurrentTrackInfo = null;
		audio.mTrackInfoLoadTask = null;
		// build track info strings
		audio.mTrackTitleText = item.getTitle();
		// The artist, album, year and stream fields are set to empty so that values from an
		// earlier track do not carry over.
		audio.mTrackArtistText = "";
		audio.mTrackAlbumText = "";
		audio.mTrackYearText = "";
		audio.mTrackShoutcastText = "";
		audio.mTrackDescriptionText = item.getComment();
		// reset scroll position
		audio.mTrackInfoScrollY = 0;
		// show info
		audio.mShowingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
