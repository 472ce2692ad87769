/*
 * After closing dialog id 3 and clearing infoTask and pendingInfoItem, shows dialog id 2 with just
 * the item's title and comment. Artist, album, year and stream text are blanked and the scroll
 * offset is zeroed. An analytics event tagged as an AssetFileDescriptor error is logged.
 */
package com.dorvitor.english;

final class TrackInfoErrorRunnableV2
    implements Runnable
{

    @Override
    public final void run()
    {
        playbackActivityV2.removeDialog(3);
        playbackActivityV2.infoTask = null;
        playbackActivityV2.pendingInfoItem = null;
        playbackActivityV2.trackInfoTitle = trackItem.getTitle();
        playbackActivityV2.trackInfoArtist = "";
        playbackActivityV2.trackInfoAlbum = "";
        playbackActivityV2.trackInfoYear = "";
        playbackActivityV2.trackInfoShoutcast = "";
        playbackActivityV2.trackInfoDescription = trackItem.getComment();
        playbackActivityV2.trackInfoScrollY = 0;
        playbackActivityV2.showingTrackInfo = true;
        playbackActivityV2.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    TrackInfoErrorRunnableV2(Audio63624 audio63624, AudioItem audioitem)
    {
        playbackActivityV2 = audio63624;
        trackItem = audioitem;
    }

    final Audio63624 playbackActivityV2;
    final AudioItem trackItem;
}
