/*
 * Turns stream details for a track into the Audio63624 screen's track-info text. It closes dialog
 * id 3, clears infoTask and pendingInfoItem, fills the trackInfo fields, resets the scroll offset,
 * shows dialog id 2 and logs an analytics event. A null or empty result falls back to the item's
 * title with no stream text.
 */
package com.dorvitor.english;

final class StreamInfoListener
    implements StreamInfoListener2
{
    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        playbackActivity.removeDialog(3);
        playbackActivity.infoTask = null;
        // The comparison uses !=, so only the instance returned by StreamInfo.empty() counts as
        // empty.
        if(streaminfo != null && streaminfo != StreamInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            // A known song title goes after the track title and a blank line, e.g. title T and
            // song S give T, two line separators, then S.
            if(streaminfo.getSongTitle().length() > 0)
                playbackActivity.trackInfoTitle = (new StringBuilder()).append(trackItem.getTitle()).append(separator).append(separator).append(streaminfo.getSongTitle()).toString();
            else
                playbackActivity.trackInfoTitle = trackItem.getTitle();
            String status;
            // Any non-zero status reads as online.
            if(streaminfo.getStatus() != 0)
                status = playbackActivity.getString(R.string.metadata_status_online);
            else
                status = playbackActivity.getString(R.string.metadata_status_offline);
            // Five lines joined by the platform separator: status, current and unique listeners,
            // peak, maximum, and bitrate, each filled into a string resource.
            playbackActivity.trackInfoShoutcast = (new StringBuilder()).append(status).append(separator).append(playbackActivity.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(separator).append(playbackActivity.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streaminfo.getPeakListeners())
            })).append(separator).append(playbackActivity.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streaminfo.getMaxListeners())
            })).append(separator).append(playbackActivity.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        } else
        {
            playbackActivity.trackInfoTitle = trackItem.getTitle();
            playbackActivity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank on this path, and the zero scroll offset makes
        // the dialog open at the top.
        playbackActivity.trackInfoArtist = "";
        playbackActivity.trackInfoAlbum = "";
        playbackActivity.trackInfoYear = "";
        playbackActivity.trackInfoDescription = trackItem.getComment();
        playbackActivity.trackInfoScrollY = 0;
        playbackActivity.showingTrackInfo = true;
        playbackActivity.pendingInfoItem = null;
        playbackActivity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

    StreamInfoListener(Audio63624 audio63624, AudioItem audioitem)
    {
        playbackActivity = audio63624;
        trackItem = audioitem;
    }

    final Audio63624 playbackActivity;
    final AudioItem trackItem;
}
