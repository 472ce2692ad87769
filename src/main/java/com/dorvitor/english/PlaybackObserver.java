package com.dorvitor.english;

/**
 * Marker for classes that observe playback; PlaybackEventSink extends it. Declares no methods.
 */
public interface PlaybackObserver
{
}
