/*
 * Receives stream info for one track, fills the activity's track-info fields and shows dialog 2.
 * With usable info, the title gets the current song appended and a multi-line status block is
 * built from the listener counts and bitrate. With null or empty info, only the track's own title
 * and comment are used. Either way, the loader fields are cleared and an analytics event is
 * recorded.
 */
package com.dorvitor.english;

final class StreamMetadataListener implements StreamInfoListener2
{
    final Audio63638 activity;
    final AudioItem item;

    StreamMetadataListener(Audio63638 paramActivity, AudioItem paramAudioItem)
    {
        activity = paramActivity;
        item = paramAudioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo paramStreamInfo)
    {
        // Dialog 3 is the one closed together with trackInfoLoader on cancel, so it is removed
        // first once an answer arrives.
        activity.removeDialog(3);
        activity.pendingTrackInfoItem = null;
        // Compared by identity, so only the very object StreamInfo.empty() returns counts as empty
        // here.
        if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
        {
            String str = System.getProperty("line.separator");
            // Two line separators put a blank line between the track title and the song title, for
            // example "Track", a blank line, then "Song".
            if (paramStreamInfo.getSongTitle().length() > 0)
                activity.trackInfoTitle = (this.item.getTitle() + str + str + paramStreamInfo.getSongTitle());
            else
                activity.trackInfoTitle = this.item.getTitle();
            // A non-zero status reads as online and zero as offline; each later line is a
            // formatted string resource.
            activity.trackInfoShoutcast = (paramStreamInfo.getStatus() != 0 ? activity.getString(R.string.metadata_status_online) : activity.getString(R.string.metadata_status_offline))
                + str + activity.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getCurrentListeners()), Integer.valueOf(paramStreamInfo.getUniqueListeners()) })
                + str + activity.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getPeakListeners()) })
                + str + activity.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(paramStreamInfo.getMaxListeners()) })
                + str + activity.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(paramStreamInfo.getBitrate()) });
        }
        else
        {
            activity.trackInfoTitle = this.item.getTitle();
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = this.item.getComment();
        // Resetting the scroll offset opens the dialog at its top rather than at an earlier
        // track's position.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoLoader = null;
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
