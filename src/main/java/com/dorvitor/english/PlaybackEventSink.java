/*
 * Declares no members beyond those of PlaybackObserver.
 */
package com.dorvitor.english;

public interface PlaybackEventSink extends PlaybackObserver
{
}
