/*
 * Fallback runnable for Audio63490 that still shows track info when no details could be read. It
 * removes dialog 3 and clears the pending item and task. It then fills only the title and
 * description from the item and blanks the rest, resets the scroll offset to the top, and shows
 * dialog 2.
 */
package com.dorvitor.english;

final class ShowTrackInfoErrorTaskAlt3
    implements Runnable
{
    final Audio63490 activity;
    final AudioItem item;

    ShowTrackInfoErrorTaskAlt3(Audio63490 paramAudio, AudioItem paramAudioItem)
    {
        activity = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
