/*
 * Handles the stream info result: it closes the loading dialog, builds the title and a multi-line
 * status block of listener counts and bitrate, fills the other fields, and shows dialog 2.
 */
package com.dorvitor.english;

final class StreamInfoLoadedCallback implements StreamInfoListener2
{
	final Audio63681 audio;
	final AudioItem item;
	
	StreamInfoLoadedCallback(Audio63681 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// remove loading dialog
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		// get remote stream info, if applicable
		if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
		{
			// Parts are joined with the platform line separator; the status line reads online for
			// any non-zero getStatus() and offline for 0.
			final String nl = System.getProperty("line.separator");
			// add stream title, if available
			if (streamInfo.getSongTitle().length() > 0)
			{
				// For example, the title Radio with the song Tune gives Radio, an empty line, then
				// Tune.
				audio.trackInfoTitle = item.getTitle() + nl + nl + streamInfo.getSongTitle();
			}
			else
			{
				// An empty song title leaves just the item title.
				audio.trackInfoTitle = item.getTitle();
			}
			// parse stream info
			audio.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline)) +
					nl + audio.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) +
					nl + audio.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) +
					nl + audio.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) +
					nl + audio.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
			
		}
		else
		{
			// A null or empty StreamInfo gives the bare item title and no status block.
			audio.trackInfoTitle = item.getTitle();
			audio.trackInfoShoutcast = "";
		}
		// build track info strings
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoComment = item.getComment();
		// reset scroll position
		audio.resetTrackInfoScroll();
		// show info
		audio.showingTrackInfo = true;
		// The pending item is cleared only after its title and comment have been copied, just
		// before the dialog is shown.
		audio.clearTrackInfoItem();
		audio.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
    }
}
