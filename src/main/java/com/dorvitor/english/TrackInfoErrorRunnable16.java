/*
 * On a metadata failure, removes dialog 3 and drops the pending item and task. It still opens
 * dialog 2 with just the item's title and comment, and logs the error case.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable16 implements Runnable
{
	final Audio63465 audio;
	final AudioItem item;

	TrackInfoErrorRunnable16(final Audio63465 a, final AudioItem i) {
		this.audio = a;
		this.item = i;
	}		
	
	@Override
	public final void run() 
	{
       audio.removeDialog(3);
       audio.trackInfoItem = null;
       audio.trackInfoTask = null;

    		// show what info we do have
       		audio.trackInfoTitle = item.getTitle();
       		audio.trackInfoArtist = "";
       		audio.trackInfoAlbum = "";
       		audio.trackInfoYear = "";
       		audio.trackInfoShoutcast = "";
       		audio.trackInfoDescription = item.getComment();
       		// The offset resets to 0, so ScrollRunnable5 shows the new dialog from the top.
       		audio.trackInfoScrollY = 0;
       		audio.showingTrackInfo = true;
       		audio.showDialog(2);
   			Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");       		
	}
}
