package com.dorvitor.english;

/**
 * Used when metadata cannot be read. The info dialog still opens, showing only the item's title
 * and comment with every other field blank.
 */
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
		audio.clearTrackInfoTask();
		audio.finishTrackInfoLoad();
		// build track info strings
		audio.trackTitleText = item.getTitle();
		audio.trackArtistText = "";
		audio.trackAlbumText = "";
		audio.trackYearText = "";
		audio.trackShoutcastText = "";
		audio.trackInfoComment = item.getComment();
		// reset scroll position
		audio.resetTrackInfoScroll();
		// show info
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
