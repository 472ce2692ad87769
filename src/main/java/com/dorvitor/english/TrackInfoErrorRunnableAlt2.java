/*
 * Fallback for when metadata can't be read. It closes dialog 3, clears the pending item and
 * trackInfoTask, and shows dialog 2 with only the item's title and comment. Every other field is
 * emptied and the scroll offset reset.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnableAlt2 implements Runnable 
{
	final AudioItem item;
	final Audio63478 audio;
	
	TrackInfoErrorRunnableAlt2(Audio63478 aA, AudioItem ai)
	{
		audio = aA;
		item = ai;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.pendingInfoItem = null;
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.getTitle();
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}	
}
