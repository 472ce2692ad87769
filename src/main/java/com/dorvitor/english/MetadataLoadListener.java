/*
 * Callback that receives the TrackMetadata a MetadataLoadTask finishes loading.
 */
package com.dorvitor.english;

public interface MetadataLoadListener
{
	public void onMetadataLoaded( TrackMetadata trackMetadata );
}
