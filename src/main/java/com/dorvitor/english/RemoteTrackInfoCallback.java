package com.dorvitor.english;

// Called when the stream info has been loaded
final class RemoteTrackInfoCallback implements StreamInfoListener2 {
    // References
    final Audio63660 audio;   // Audio activity reference
    final AudioItem item;           // The item to show

    RemoteTrackInfoCallback(Audio63660 audioReference, AudioItem itemReference) {
        audio = audioReference;
        item = itemReference;
    }

    /**
     * Null or empty stream info falls back to the item title with no stats. Both paths end by
     * showing the info dialog.
     */
    @Override
    public final void onStreamInfo(final StreamInfo info) {
        // Remove the loading dialog and unlock the orientation
        audio.removeDialog(3);
        Audio63660.resetInfoTask(audio);

        String linefeed;

        // Check for stream info
        if (info == null || info == StreamInfo.empty()) {
            // Error, use item for information
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";

        } else {
            // Parse the stream info
            linefeed = System.getProperty("line.separator");

            // Check for a stream description
            if (info.getSongTitle().length() > 0) {
                // The description follows a blank line: title, two separators, then the
                // description.
                audio.trackInfoTitle = item.getTitle() + linefeed + linefeed + info.getSongTitle();

            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Get the stats
            String status;

            // Any non-zero status counts as online.
            if (info.getStatus() != 0) {
                status = audio.getString(R.string.metadata_status_online);

            } else {
                status = audio.getString(R.string.metadata_status_offline);
            }

            // This gives five lines: status, current and unique listeners, peak, max, and bitrate.
            // There is no trailing separator.
            audio.trackInfoShoutcast = status + linefeed +
                    audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + linefeed +
                    audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + linefeed +
                    audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + linefeed +
                    audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }

        // No other information
        audio.trackInfoArtist = "";
        // These are cleared on both paths so values from an earlier dialog don't linger.
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        // Get any additional information from the item description
        audio.trackInfoUrl = item.getUri();

        // resetTrackInfoScroll runs only after every info field is set, and trackInfoShowing is set
        // before showDialog.
        Audio63660.resetTrackInfoScroll(audio);

        // Finally, show the information dialog
        audio.trackInfoShowing = true;
        Audio63660.clearTrackInfoItem(audio);
        audio.showDialog(2);

        // Send a tracking event
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
