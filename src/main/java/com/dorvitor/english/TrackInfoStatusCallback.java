/*
 * Builds the track info dialog for Audio63486 from a stream info result. Progress dialog 3 is
 * removed and pendingTrackItem cleared before anything else. With real stream info, the title
 * gains the current song, and a status block lists online state, current and unique listeners,
 * peak, maximum and bitrate. A null result or StreamInfo.empty() falls back to the item title and
 * empty status. In both cases artist, album and year are emptied, the comment becomes the
 * description, and the scroll offset goes back to 0.
 */
package com.dorvitor.english;

final class TrackInfoStatusCallback implements StreamInfoListener2 {

    final Audio63486 audio;

    final AudioItem item;

    TrackInfoStatusCallback(Audio63486 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onStreamInfo(StreamInfo streamInfo) {
        // Remove progress dialog
        audio.removeDialog(3);
        audio.pendingTrackItem = null;

        // Process stream metadata
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            // The system line separator ("\n" on Android) joins the pieces, so each piece occupies
            // its own line in the dialog.
            String lineSeparator = System.getProperty("line.separator");

            // Build the full description
            if (streamInfo.getSongTitle().length() > 0) {
                // A non-empty song title is placed after a blank line. For example, item "Jazz FM"
                // and song "Blue" yield "Jazz FM", an empty line, then "Blue".
                audio.trackInfoTitle = item.getTitle() + lineSeparator
                        + lineSeparator + streamInfo.getSongTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Update shoutcast info with current listener counts
            audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online)
                    : audio.getString(R.string.metadata_status_offline))
                    + lineSeparator
                    + audio.getString(R.string.metadata_current_listeners,
                            streamInfo.getCurrentListeners(),
                            streamInfo.getUniqueListeners())
                    + lineSeparator
                    + audio.getString(R.string.metadata_peak_listeners,
                            streamInfo.getPeakListeners())
                    + lineSeparator
                    + audio.getString(R.string.metadata_max_listeners,
                            streamInfo.getMaxListeners())
                    + lineSeparator
                    + audio.getString(R.string.metadata_bitrate,
                            streamInfo.getBitrate());
        } else {
            // Taken for a null result or the exact shared empty instance, since the check compares
            // references.
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        // Clear other fields
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getComment();

        // Display the updated track info
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The task reference is dropped before dialog 2 is shown, leaving no stale task while the
        // dialog is visible.
        audio.trackInfoTask = null;
        audio.showDialog(2);
        // The status line reads online for any nonzero getStatus() value and offline only for 0.
        com.dorvitor.english.Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
