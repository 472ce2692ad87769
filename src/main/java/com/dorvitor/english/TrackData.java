package com.dorvitor.english;

/**
 * Owner of TrackRecord: each record keeps a reference to the TrackData it was made for.
 */
final class TrackData {
}
