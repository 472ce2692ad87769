/*
 * Takes loaded metadata for an item, removes dialog 3 and clears the pending item. It fills the
 * track-info fields from the item and metadata, then shows dialog 2 and logs an analytics event.
 * Null metadata leaves artist, album and year empty, while title and description always come from
 * the item.
 */
package com.dorvitor.english;

final class ShowMetadataCallback2
    implements MetadataCallback4
{
    final Audio63490 activity;
    final AudioItem item;

    ShowMetadataCallback2(Audio63490 paramAudio, AudioItem paramAudioItem)
    {
        activity = paramAudio;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
    {
        activity.removeDialog(3);
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.getTitle();

        if (paramTrackMetadata != null)
        {
            activity.trackInfoArtist = paramTrackMetadata.getArtist();
            activity.trackInfoAlbum = paramTrackMetadata.getAlbum();
            activity.trackInfoYear = paramTrackMetadata.getYear();
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Metadata results never carry stream text, so this field is always blanked.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getComment();
        // Resetting the offset makes the info view open at its top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Both flags are written before showDialog(2), so any code the dialog runs sees them
        // already set.
        activity.trackInfoTask = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
