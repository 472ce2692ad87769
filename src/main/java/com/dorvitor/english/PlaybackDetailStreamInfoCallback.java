/*
 * Turns the stream info fetched for one AudioItem into Audio63626's track-info fields and shows
 * dialog 2. A null info, or the exact object StreamInfo.empty() returns, yields just the item
 * title. Any other info adds the song title to it and builds a five-line stream report. Artist,
 * album and year are always blanked.
 */
package com.dorvitor.english;

class PlaybackDetailStreamInfoCallback implements StreamInfoListener2 {

    private final Audio63626 audio;
    private final AudioItem item;

    PlaybackDetailStreamInfoCallback(Audio63626 audio2, AudioItem item2) {
        this.audio = audio2;
        this.item = item2;
    }

    @Override
    public void onStreamInfo(final StreamInfo info) {
        // 1. Cleanup UI state
        audio.removeDialog(3);
        audio.clearTrackInfoTask();

        // 2. Branch based on whether info is null/empty
        if (info == null || info == StreamInfo.empty()) {
            // Fallback to standard file/item info
            audio.trackInfoTitle = item.getTitle();
            // No stream report here, so the field gets an empty string instead of keeping an
            // earlier one.
            audio.trackInfoShoutcast = "";
        } else {
            // Format full StreamInfo report
            String newline = System.getProperty("line.separator");

            // Logic for showing the title + metadata if available
            String rawTitle = info.getSongTitle();
            if (rawTitle.length() > 0) {
                // Two line separators leave a blank line, e.g. item "Radio" and song "Tune" give
                // Radio, an empty line, then Tune.
                audio.trackInfoTitle = item.getTitle() + newline + newline + rawTitle;
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Build the stream statistics string
            StringBuilder sb = new StringBuilder();

            // Status (Online/Offline)
            if (info.getStatus() != 0) {
                // Any non-zero status counts as online.
                sb.append(audio.getString(R.string.metadata_status_online));
            } else {
                sb.append(audio.getString(R.string.metadata_status_offline));
            }
            sb.append(newline);

            // Listener stats
            sb.append(audio.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())));
            sb.append(newline);

            sb.append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())));
            sb.append(newline);

            sb.append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())));
            sb.append(newline);

            // The bitrate line is last and gets no trailing separator, so the report ends without
            // a blank line.
            sb.append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())));

            audio.trackInfoShoutcast = sb.toString();
        }

        // 3. Handle Standard Metadata fields as empty strings for StreamInfo
        audio.trackInfoArtist = "";
        // Stream info carries no tags, so these are blanked on both paths and values from an
        // earlier lookup do not linger.
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        // 4. Final display
        audio.trackInfoComment = item.getComment();
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoItem();
        audio.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
