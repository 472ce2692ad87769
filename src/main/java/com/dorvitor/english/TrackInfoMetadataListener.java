/*
 * Fills the track-info fields from loaded metadata and shows dialog id 2, after closing dialog id
 * 3 and clearing infoTask and pendingItem.
 */
package com.dorvitor.english;

final class TrackInfoMetadataListener
    implements MetadataCallback4
{

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        playbackActivity.removeDialog(3);
        playbackActivity.infoTask = null;
        playbackActivity.trackInfoTitle = trackItem.getTitle();
        // Null metadata still opens the dialog, with artist, album and year as empty strings
        // alongside the title and comment.
        if(trackmetadata != null)
        {
            playbackActivity.trackInfoArtist = trackmetadata.getArtist();
            playbackActivity.trackInfoAlbum = trackmetadata.getAlbum();
            playbackActivity.trackInfoYear = trackmetadata.getYear();
        } else
        {
            playbackActivity.trackInfoArtist = "";
            playbackActivity.trackInfoAlbum = "";
            playbackActivity.trackInfoYear = "";
        }
        // Stream text is always blank on this path, and the offset resets to 0 so an earlier
        // item's scroll position is not reused.
        playbackActivity.trackInfoShoutcast = "";
        playbackActivity.trackInfoDescription = trackItem.getComment();
        playbackActivity.trackInfoScrollY = 0;
        playbackActivity.showingTrackInfo = true;
        playbackActivity.pendingItem = null;
        playbackActivity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    TrackInfoMetadataListener(Audio63623 audio63623, AudioItem audioitem)
    {
        playbackActivity = audio63623;
        trackItem = audioitem;
    }

    final Audio63623 playbackActivity;
    final AudioItem trackItem;
}
