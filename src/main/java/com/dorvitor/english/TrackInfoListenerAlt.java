/*
 * Handles stream details for an item of Audio63489. It closes dialog 3 and builds the title and a
 * multi-line status text from the stream info, or falls back to the item's title. It blanks
 * artist, album and year, stores the item's comment in trackInfoComment, then shows dialog 2 and
 * logs an analytics event.
 */
package com.dorvitor.english;

final class TrackInfoListenerAlt implements StreamInfoListener2 {

    TrackInfoListenerAlt(Audio63489 audio63489, AudioItem audioitem) {
        super();
        activity = audio63489;
        item = audioitem;
    }

    @Override
  public final void onStreamInfo(StreamInfo info) {
        activity.removeDialog(3);
        Audio63489.resetTrackInfo(activity);
        // Null and the StreamInfo.empty() instance, compared by reference, both take the
        // plain-title path with blank status text.
        if (info == null || info == StreamInfo.empty()) {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        } else {
    	    String newLine = System.getProperty("line.separator");
	        // The song title is appended only when non-empty, after two line separators.
	        if (info.getSongTitle().length() > 0) {
	            activity.trackInfoTitle = item.getTitle() + newLine + newLine + info.getSongTitle();
	        } else {
	            activity.trackInfoTitle = item.getTitle();
	        }
	        // Any status other than 0 is shown as online; the listener counts and bitrate follow,
	        // one per line.
	        activity.trackInfoShoutcast = new StringBuilder()
	            .append(info.getStatus() == 0 ? activity.getString(R.string.metadata_status_offline) : activity.getString(R.string.metadata_status_online)).append(newLine)
	            .append(activity.getString(R.string.metadata_current_listeners, new Object[] {
	                    Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners())
	                    })).append(newLine)
	            .append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
	                        Integer.valueOf(info.getPeakListeners())
	                        })).append(newLine)
	            .append(activity.getString(R.string.metadata_max_listeners, new Object[] {
	                        Integer.valueOf(info.getMaxListeners())
	                        })).append(newLine)
	            .append(activity.getString(R.string.metadata_bitrate, new Object[] {
	            			Integer.valueOf(info.getBitrate())
	            			})).toString();
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoComment = item.getComment();
        // Runs after every field is assigned, and before showingTrackInfo is set and dialog 2 is
        // shown.
        Audio63489.updateTrackInfoDisplay(activity);
        activity.showingTrackInfo = true;
        Audio63489.clearTrackInfoTask(activity);
        activity.showDialog(2);
        Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }

    final Audio63489 activity;
    final AudioItem item;
}
