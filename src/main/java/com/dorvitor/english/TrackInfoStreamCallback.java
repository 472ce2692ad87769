/*
 * Builds track info for a stream from the received StreamInfo, then shows dialog 2 after closing
 * dialog 3. Year, artist and album are always emptied, and the description is set to the item's
 * URI.
 */
package com.dorvitor.english;

final class TrackInfoStreamCallback implements StreamInfoListener2 {
	final Audio63621 player;
	final AudioItem item;
	
	TrackInfoStreamCallback(Audio63621 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		player.removeDialog(3);
		player.clearTrackInfoTask();
		
		// A null value, or the same instance that StreamInfo.empty() returns, falls back to the
		// bare item title with no status block.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			final String newline = System.getProperty("line.separator");
			
			// The song title is appended only when it is non-empty, giving the item title, two
			// line separators, then the song title.
			if (streamInfo.getSongTitle().length() > 0)
				player.trackTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
			else
				player.trackTitle = item.getTitle();
			
			// Any non-zero status counts as online. The block lists status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate, each on its own line.
			player.trackShoutcast = (streamInfo.getStatus() != 0 ? player.getString(R.string.metadata_status_online) : player.getString(R.string.metadata_status_offline))
				+ newline + player.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())
				+ newline + player.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())
				+ newline + player.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())
				+ newline + player.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
				
		} else {
			player.trackTitle = item.getTitle();
			player.trackShoutcast = "";
		}
		
		player.trackYear = "";
		player.metaArtist = "";
		player.metaAlbum = "";
		player.trackDescription = item.getUri();
		player.resetTrackInfoScroll();
		player.trackInfoShowing = true;
		player.clearTrackInfoItem();
		player.showDialog(2);
		Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
