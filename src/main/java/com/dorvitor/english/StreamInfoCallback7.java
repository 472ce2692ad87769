/*
 * Handles the stream-info result for one item. It closes dialog 3 and fills the activity's
 * track-info fields from the stream's status and listener counts. Then it resets the scroll offset
 * and shows dialog 2. A null or empty result falls back to the item's title with no status text,
 * and artist, album and year are cleared in both cases.
 */
package com.dorvitor.english;

final class StreamInfoCallback7 implements StreamInfoListener2 
{
	final AudioItem item;
	final Audio63478 audio;
	
	StreamInfoCallback7(Audio63478 aA, AudioItem ai)
	{
		audio = aA;
		item = ai;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streaminfo)
	{
		audio.removeDialog(3);
		audio.pendingInfoItem = null;
		// Compares by identity with StreamInfo.empty(), so only that exact instance counts as
		// empty.
		if(streaminfo != null && streaminfo != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			String sTemp = "";
			// Example: item title "Radio" with song "Song" gives "Radio", two line separators,
			// then "Song"; an empty song title leaves just "Radio".
			if(streaminfo.getSongTitle().length() > 0)
				audio.trackInfoTitle = (new StringBuilder(String.valueOf(item.getTitle()))).append(newline).append(newline).append(streaminfo.getSongTitle()).toString();
			else
				audio.trackInfoTitle = item.getTitle();
			// Any nonzero status counts as online.
			if(streaminfo.getStatus() != 0)
				sTemp = audio.getString(R.string.metadata_status_online);
			else
				sTemp = audio.getString(R.string.metadata_status_offline);
			// The text gets five lines: status, current and unique listeners, peak, max and
			// bitrate. They are joined by the platform line separator, with none after the
			// bitrate.
			sTemp = (new StringBuilder(String.valueOf(sTemp))).append(newline).toString();
			sTemp = (new StringBuilder(String.valueOf(sTemp))).append(audio.getString(R.string.metadata_current_listeners, new Object[] {
				  Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
			})).append(newline).toString();
			sTemp = (new StringBuilder(String.valueOf(sTemp))).append(audio.getString(R.string.metadata_peak_listeners, new Object[] {
				  Integer.valueOf(streaminfo.getPeakListeners())
			})).append(newline).toString();
			sTemp = (new StringBuilder(String.valueOf(sTemp))).append(audio.getString(R.string.metadata_max_listeners, new Object[] {
				  Integer.valueOf(streaminfo.getMaxListeners())
			})).append(newline).toString();
			sTemp = (new StringBuilder(String.valueOf(sTemp))).append(audio.getString(R.string.metadata_bitrate, new Object[] {
				  Integer.valueOf(streaminfo.getBitrate())
			})).toString();
			audio.trackInfoShoutcast = sTemp;
		} else
		{
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoDescription = item.getComment();
		audio.trackInfoScrollY = 0;
		// The fields and flags are all set before showDialog(2), so the dialog has complete values
		// to read.
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}	
}
