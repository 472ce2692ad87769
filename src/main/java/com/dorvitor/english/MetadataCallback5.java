package com.dorvitor.english;

/**
 * Shows stream info in dialog 2: the title, the current song when the stream reports one, and
 * listener and bitrate stats.
 */
final class MetadataCallback5 implements StreamInfoListener2
{
	final Audio63466 audio;
	final AudioItem item;
	
	MetadataCallback5(final Audio63466 a, final AudioItem i)
	{
		audio = a;
		item = i;
	}		
	
	@Override
	public final void onStreamInfo(StreamInfo data)
	{
       audio.removeDialog(3);
       audio.pendingInfoItem = null;     

       StringBuilder builder = new StringBuilder();
       final String lineSeparator = System.getProperty("line.separator");
       
       // StreamInfo.empty() is compared by reference and treated like null. With a song title the
       // text becomes the item title, a blank line, then the song, e.g. "Radio" + sep + sep +
       // "Song".
       if (data != null && data != StreamInfo.empty()) {
    	   
    	   // check if the sender filled in a current song title
    	   if (data.getSongTitle().length() > 0) {
    		   
    		   // yes, so we use it as the primary info to
    		   // display in the info dialog, then append
    		   // the rest of the stats we got about the stream
    		   audio.trackInfoTitle = item.getTitle() + lineSeparator +
    		   lineSeparator +
    		   data.getSongTitle();    					    					    		   
    		   
    	   } else {
    		   // no, so the stream title is the only description
    		   // we have for the item
    		   audio.trackInfoTitle = item.getTitle();
    	   }
    	     	   
    	   
    	   // add stats on the main stream
    	   if (data.getStatus() != 0) {
    		   // A non-zero status shows as online and zero as offline.
    		   builder.append(audio.getString(R.string.metadata_status_online));
    	   } else {
    		   builder.append(audio.getString(R.string.metadata_status_offline));
    	   }    	
    	   
    	   // Each stat goes on its own line; there is no separator after the bitrate.
    	   builder.append(lineSeparator);
    	      	 
    	   // Current and unique listener counts are both format arguments of one string.
    	   builder.append(audio.getString(R.string.metadata_current_listeners, 
    			   data.getCurrentListeners(), 
    			   data.getUniqueListeners()));    	   
    	   
    	   builder.append(lineSeparator);    	
    	   builder.append(audio.getString(R.string.metadata_peak_listeners, data.getPeakListeners()));
    	   builder.append(lineSeparator);
    	   builder.append(audio.getString(R.string.metadata_max_listeners, data.getMaxListeners()));
    	   builder.append(lineSeparator);
    	   builder.append(audio.getString(R.string.metadata_bitrate, data.getBitrate()));    	  	   
    	   
    	   audio.trackInfoShoutcast = builder.toString();    	
       } else {
    		// couldn't get the data, just display standard file ones
    		audio.trackInfoTitle = item.getTitle();    		  
           	// Cleared so stats from an earlier stream do not linger.
           	audio.trackInfoShoutcast = "";    		    		
       }
       
       // save the file path whether we could get shoutcast
       // info or not
       audio.trackInfoArtist = "";
       // Tag fields are always empty for this dialog; only the path comes from the item.
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
       audio.trackInfoDescription = item.getComment();
       audio.trackInfoScrollY = 0;
       audio.showingTrackInfo = true;
       audio.trackInfoTask = null;
   
       audio.showDialog(2);
       Analytics.trackSecondaryEvent("Audio", "Show Track Info", "7.html");
	}
}
