/*
 * Turns stream info for one AudioItem into Audio63661's track info. For null or the empty info it
 * uses only the item title. Otherwise it adds the current song title and builds a status block
 * from the online state, listener counts and bitrate. It always blanks artist, album and year,
 * takes the description from the item comment and clears the loader. It then shows dialog 2 and
 * logs an analytics event.
 */
package com.dorvitor.english;

final class ShoutcastInfoHandlerB implements StreamInfoListener2 {

    final Audio63661 activity;

    final AudioItem item;

    ShoutcastInfoHandlerB(final Audio63661 audioView,
        final AudioItem audioitem) {
        super();
        this.activity = audioView;
        this.item = audioitem;
    }

    @Override
    public final void onStreamInfo(final StreamInfo info) {
        this.activity.removeDialog(3);
        this.activity.pendingItem = null;
        // The comparison is by reference, so only the very object empty() returns takes this
        // branch.
        if (info == null || info == StreamInfo.empty()) {
            this.activity.trackInfoTitle = this.item.getTitle();
            this.activity.trackInfoShoutcast = "";
        }
        else {
            final String crlf = System.getProperty("line.separator");

            // A song title is set off by a blank line: title "Radio" and song "Tune" give "Radio",
            // an empty line, then "Tune".
            if (info.getSongTitle().length() > 0) {
                this.activity.trackInfoTitle = this.item.getTitle() + crlf
                    + crlf + info.getSongTitle();
            }
            else {
                this.activity.trackInfoTitle = this.item.getTitle();
            }

            final StringBuilder sb = new StringBuilder();
            // Builds five lines: online or offline, where any nonzero status counts as online,
            // then current and unique listeners in one string, then peak, max and bitrate.
            sb.append(
                info.getStatus() != 0 ? this.activity
                    .getString(R.string.metadata_status_online)
                    : this.activity.getString(R.string.metadata_status_offline))
                .append(crlf).append(
                    this.activity.getString(R.string.metadata_current_listeners,
                        new Object[] {
                            Integer.valueOf(info.getCurrentListeners()),
                            Integer.valueOf(info.getUniqueListeners()) }))
                .append(crlf).append(
                    this.activity.getString(R.string.metadata_peak_listeners,
                        new Object[] {
                            Integer.valueOf(info.getPeakListeners()) }))
                .append(crlf).append(
                    this.activity.getString(R.string.metadata_max_listeners,
                        new Object[] {
                            Integer.valueOf(info.getMaxListeners()) }))
                .append(crlf).append(
                    this.activity.getString(R.string.metadata_bitrate,
                        new Object[] { Integer.valueOf(info.getBitrate()) }));

            this.activity.trackInfoShoutcast = sb.toString();
        }
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoDescription = this.item.getComment();
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoShowing = true;
        // Cleared only after every field is filled, just before dialog 2 is shown.
        this.activity.trackInfoLoader = null;
        this.activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info",
            "7.html");
    }

}
