/*
 * Copies loaded metadata into the screen's track-info fields and shows dialog id 2, after closing
 * dialog id 3 and clearing infoTask and pendingInfoItem.
 */
package com.dorvitor.english;

final class TrackInfoMetadataListenerV2
    implements MetadataCallback4
{

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        playbackActivityV2.removeDialog(3);
        playbackActivityV2.infoTask = null;
        playbackActivityV2.trackInfoTitle = trackItem.getTitle();
        // With null metadata the dialog still opens; artist, album and year become empty strings
        // next to the title and comment.
        if(trackmetadata != null)
        {
            playbackActivityV2.trackInfoArtist = trackmetadata.getArtist();
            playbackActivityV2.trackInfoAlbum = trackmetadata.getAlbum();
            playbackActivityV2.trackInfoYear = trackmetadata.getYear();
        } else
        {
            playbackActivityV2.trackInfoArtist = "";
            playbackActivityV2.trackInfoAlbum = "";
            playbackActivityV2.trackInfoYear = "";
        }
        // Stream text is always blanked here, and the scroll offset returns to 0 so a previous
        // item's position is not carried over.
        playbackActivityV2.trackInfoShoutcast = "";
        playbackActivityV2.trackInfoDescription = trackItem.getComment();
        playbackActivityV2.trackInfoScrollY = 0;
        playbackActivityV2.showingTrackInfo = true;
        playbackActivityV2.pendingInfoItem = null;
        playbackActivityV2.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    TrackInfoMetadataListenerV2(Audio63624 audio63624, AudioItem audioitem)
    {
        playbackActivityV2 = audio63624;
        trackItem = audioitem;
    }

    final Audio63624 playbackActivityV2;
    final AudioItem trackItem;
}
