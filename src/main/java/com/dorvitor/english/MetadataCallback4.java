package com.dorvitor.english;

/**
 * What the screens' track info callbacks implement to receive a track's tags. MetadataRetrieverTask
 * takes it, and MetadataLoadTask takes it as the MetadataLoadListener it extends. Both call
 * onMetadataLoaded on the UI thread, with empty metadata when the file could not be read.
 */
public interface MetadataCallback4 extends MetadataLoadListener
{
}
