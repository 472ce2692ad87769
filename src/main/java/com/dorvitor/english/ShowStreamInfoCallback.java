package com.dorvitor.english;

/**
 * Builds track info for a stream, filling the shoutcast field instead of artist, album and year.
 * Any non-zero status counts as online.
 */
final class ShowStreamInfoCallback implements StreamInfoListener2 {

    final AudioItem item;
    final Audio63648 audio;


    ShowStreamInfoCallback(Audio63648 audio, AudioItem ai)
    {
        this.audio = audio;
        item = ai;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {

        // Remove the progress dialog
        audio.removeDialog(3);

        // The check below treats null and StreamInfo.empty() alike; != compares references, so
        // only that exact instance counts as empty. getSongTitle() must not return null.
        Audio63648.clearTrackInfoItem(audio);

        // Load metadata into the layout
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {

            // Retrieve the current line separator
            String separator = System.getProperty("line.separator");

            // Title and stream title are joined by two separators, e.g. "Radio" and "Song" give
            // "Radio\n\nSong" where the separator is "\n".
            if (streamInfo.getSongTitle().length() > 0) {

                // Append the stream's current title
                audio.trackInfoTitle = item.getTitle() + separator + separator + streamInfo.getSongTitle();

            } else {

                // Stream content was not available for this item
                audio.trackInfoTitle = item.getTitle();

            }

            // Shoutcast metadata is available
            audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) +
                separator +
                audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) +
                separator +
                audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) +
                separator +
                audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) +
                separator +
                audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());

        } else {

            // Stream info was not available for this item
            audio.trackInfoTitle = item.getTitle();
            // Empty string, not null, when no stream info arrived.
            audio.trackInfoShoutcast = "";

        }

        // Reset other fields
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        // Add the filename for this item
        audio.trackInfoDescription = item.getUri();

        // Prepare the layout and display the information
        Audio63648.resetTrackInfoScrollY(audio);
        // The flag is set before the refresh and showDialog(2), as in the other track info
        // callbacks.
        audio.showingTrackInfo = true;
        Audio63648.clearTrackInfoLoader(audio);
        audio.showDialog(2);

        // Log analytics hit for this action
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");

    }
}
