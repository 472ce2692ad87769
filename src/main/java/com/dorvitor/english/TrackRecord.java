/*
 * Holds four text fields and a list of entries for one TrackData owner; all of them start empty
 * rather than null.
 */
package com.dorvitor.english;

import java.util.ArrayList;
import java.util.List;

final class TrackRecord {

    final TrackData owner;

    TrackRecord(final TrackData td) {
        this.owner = td;
        this.title = "";
        this.artist = "";
        this.album = "";
        this.comment = "";
        this.entries = new ArrayList();
    }

    String title;

    String artist;

    String album;

    String comment;

    /**
     * A raw List, so its element type is not checked.
     */
    List entries;
}
