package com.dorvitor.english;

// Called when the stream info has been loaded
final class ShowTrackInfoCallback3 implements StreamInfoListener2 {
    // References
    final Audio63659 audio;   // Audio activity reference
    final AudioItem item;           // The item to show

    ShowTrackInfoCallback3(Audio63659 audioReference, AudioItem itemReference) {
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
        audio.pendingInfoItem = null;

        String linefeed;

        // Check for stream info
        if (info == null || info == StreamInfo.empty()) {
            // Error, use item for information
            audio.infoTitle = item.getTitle();
            audio.infoShoutcast = "";

        } else {
            // Parse the stream info
            linefeed = System.getProperty("line.separator");

            // Check for a stream description
            if (info.getSongTitle().length() > 0) {
                // The description follows a blank line: title, two separators, then the
                // description.
                audio.infoTitle = item.getTitle() + linefeed + linefeed + info.getSongTitle();

            } else {
                audio.infoTitle = item.getTitle();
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
            audio.infoShoutcast = status + linefeed +
                    audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + linefeed +
                    audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + linefeed +
                    audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + linefeed +
                    audio.getString(R.string.metadata_bitrate, info.getBitrate());
        }

        // No other information
        audio.infoArtist = "";
        // These are cleared on both paths so values from an earlier dialog don't linger.
        audio.infoAlbum = "";
        audio.infoYear = "";

        // Get any additional information from the item description
        audio.infoDescription = item.getComment();

        // prepareTrackInfo runs only after every info field is set, and showingTrackInfo is set
        // before showDialog.
        audio.infoScrollY = 0;

        // Finally, show the information dialog
        audio.showingTrackInfo = true;
        audio.infoLoadTask = null;
        audio.showDialog(2);

        // Send a tracking event
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
