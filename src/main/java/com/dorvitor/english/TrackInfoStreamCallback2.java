/*
 * Builds Audio63665's track-info dialog for a stream from the received stream statistics. Dialog 3
 * is removed and the pending item cleared. With no info, only the item title is shown; otherwise
 * the current song is added under the title and a multi-line status block is built. Artist, album
 * and year are blanked, the scroll is reset, and dialog 2 is shown after the task is cleared.
 */
package com.dorvitor.english;

final class TrackInfoStreamCallback2 implements StreamInfoListener2 {

    final Audio63665 audio;
    final AudioItem item;

    TrackInfoStreamCallback2(final Audio63665 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {

        audio.removeDialog(3);

        Audio63665.clearPendingItem(audio);

        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }
        else {
            final String separator = System.getProperty("line.separator");
            // The song title goes two line separators below the item title: title T and song S
            // give T, an empty line, then S. An empty song title leaves the item title alone.
            if (streamInfo.getSongTitle().length() > 0) {
                audio.trackInfoTitle = item.getTitle() + separator + separator
                        + streamInfo.getSongTitle();
            }
            else {
                audio.trackInfoTitle = item.getTitle();
            }

            // A non-zero status selects the online text. The five parts are joined with the
            // platform line separator, and the listener and bitrate counts are filled into the
            // format strings.
            audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ?
                    audio.getString(R.string.metadata_status_online) :
                    audio.getString(R.string.metadata_status_offline))
                    + separator
                    + audio.getString(
                    R.string.metadata_current_listeners,
                    streamInfo.getCurrentListeners(),
                    streamInfo.getUniqueListeners())
                    + separator
                    + audio.getString(
                    R.string.metadata_peak_listeners,
                    streamInfo.getPeakListeners())
                    + separator
                    + audio.getString(
                    R.string.metadata_max_listeners,
                    streamInfo.getMaxListeners())
                    + separator
                    + audio.getString(
                    R.string.metadata_bitrate,
                    streamInfo.getBitrate());
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getComment();

        // All dialog fields are assigned above, before the scroll reset and the showDialog call.
        Audio63665.resetTrackInfoScrollY(audio);

        audio.showingTrackInfo = true;

        Audio63665.clearInfoTask(audio);
        audio.showDialog(2);

        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
