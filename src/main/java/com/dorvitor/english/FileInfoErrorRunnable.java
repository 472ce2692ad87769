/*
 * Shows the track-info dialog from the item alone when its file info cannot be read. It removes
 * dialog 3, clears the pending item and task, takes the title and description from the item,
 * blanks the other fields, scrolls to the top, shows dialog 2 and logs an event.
 */
package com.dorvitor.english;

final class FileInfoErrorRunnable implements Runnable {

    final Audio63662 audio;
    final AudioItem item;

    FileInfoErrorRunnable(final Audio63662 a, final AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);

        audio.trackInfoItem = null;

        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getComment();

        // Update view:
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);

        // Track event:
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

}
