/*
 * Opens the track-info dialog, id 2, with only the item's title and comment, after closing dialog
 * id 3 and clearing infoTask and pendingItem. Artist, album, year and stream text are blanked and
 * the scroll offset is reset. The analytics event sent is tagged as an AssetFileDescriptor error.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnable2
    implements Runnable
{

    @Override
    public final void run()
    {
        playbackActivity.removeDialog(3);
        playbackActivity.infoTask = null;
        playbackActivity.pendingItem = null;
        playbackActivity.trackInfoTitle = trackItem.getTitle();
        playbackActivity.trackInfoArtist = "";
        playbackActivity.trackInfoAlbum = "";
        playbackActivity.trackInfoYear = "";
        playbackActivity.trackInfoShoutcast = "";
        playbackActivity.trackInfoDescription = trackItem.getComment();
        playbackActivity.trackInfoScrollY = 0;
        playbackActivity.showingTrackInfo = true;
        playbackActivity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoErrorRunnable2(Audio63623 audio63623, AudioItem audioitem)
    {
        playbackActivity = audio63623;
        trackItem = audioitem;
    }

    final Audio63623 playbackActivity;
    final AudioItem trackItem;
}
