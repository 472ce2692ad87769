/*
 * Receives stream info for an item and fills Audio63664's track-info fields before showing dialog
 * 2. The title and listener text come from the info, artist, album and year are blanked, and the
 * description comes from the item. The pending item, scroll position and task are reset through
 * Audio63664's static helpers, and an analytics event is logged.
 */
package com.dorvitor.english;

final class AltShowTrackInfoListener implements StreamInfoListener2 {

    final Audio63664 audio;
    final AudioItem item;

    AltShowTrackInfoListener(final Audio63664 a, final AudioItem i)
    {
        audio = a;
        item = i;
    }

    @Override
    public void onStreamInfo(final StreamInfo info)
    {
        // Dialog 3 is removed in every outcome, before any field changes.
        audio.removeDialog(3);

        Audio63664.clearTrackInfoItem(audio);

        // A null result and the shared empty StreamInfo both count as failure: only the item title
        // is shown and the listener text is empty.
        if ((info == null) || (info == StreamInfo.empty())) {
            // Request failed:
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";

        } else {
            // Request OK, show listener info:
            String nl = System.getProperty("line.separator");
            String channelName = info.getSongTitle();

            // An empty channel name omits the blank line and the channel. getSongTitle is
            // dereferenced, so it must not return null.
            if (channelName.length() > 0) {
                audio.trackInfoTitle = item.getTitle() + nl + nl + channelName;
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            StringBuilder b = new StringBuilder();
            // A non-zero status picks the online string and zero picks the offline one. The five
            // lines are joined with the platform line separator, with none after the bitrate line.
            b.append(info.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline));
            b.append(nl);
            b.append(audio.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()));
            b.append(nl);
            b.append(audio.getString(R.string.metadata_peak_listeners, info.getPeakListeners()));
            b.append(nl);
            b.append(audio.getString(R.string.metadata_max_listeners, info.getMaxListeners()));
            b.append(nl);
            b.append(audio.getString(R.string.metadata_bitrate, info.getBitrate()));

            audio.trackInfoShoutcast = b.toString();
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getComment();

        // Update view:
        Audio63664.resetTrackInfoScroll(audio);
        // showingTrackInfo is set and the task cleared before showDialog(2), so both are already
        // in place when the dialog is requested.
        audio.showingTrackInfo = true;
        Audio63664.clearTrackInfoTask(audio);
        audio.showDialog(2);

        // Track event:
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

}
