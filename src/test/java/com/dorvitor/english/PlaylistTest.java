/*
 * Checks Playlist navigation under each RepeatMode, AdvanceReason and PlayOrder, and that an
 * AudioItem comes back equal from a Parcel. The playlists are built by playlist(size) from ASSET
 * items.
 */
package com.dorvitor.english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Item i has URI "t" + i + ".wav" and title "T" + i, with the other fields empty. Two calls
     * with the same size build equal lists, which is what hasSameOrder compares against.
     */
    private static Playlist playlist(int size) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (int i = 0; i < size; i++) {
            items.add(new AudioItem("t" + i + ".wav", "T" + i, "", TrackType.ASSET, "", "", ""));
        }
        return new Playlist("p", "P", "", "", "", items);
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist(3);
        // Index 2 is the last of three tracks.
        p.setCurrentIndex(2);
        assertFalse(p.next(AdvanceReason.MANUAL));      // off: no track after the last
        assertEquals(2, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.next(AdvanceReason.COMPLETED));    // a finished track plays again
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.next(AdvanceReason.MANUAL));      // the user's next still moves on

        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, a completed last track wraps to 0, and previous from 0 wraps back to 2.
        assertTrue(p.next(AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.OFF);
        p.setCurrentIndex(0);
        // With OFF, previous from the first track fails and the index stays.
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist p = playlist(6);
        p.setCurrentIndex(3);
        p.setPlayOrder(PlayOrder.SHUFFLE);
        // Shuffled with the current index at 3. The loop below follows next until it fails, and
        // the set rejects any repeat, so a size of 6 means each track was played once.
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        while (p.next(AdvanceReason.COMPLETED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
        assertFalse(p.hasSameOrder(playlist(6)));

        // Back to SEQUENTIAL, next from 4 gives 5, the list order.
        p.setPlayOrder(PlayOrder.SEQUENTIAL);           // list order again
        assertTrue(p.hasSameOrder(playlist(6)));
        p.setCurrentIndex(4);
        p.next(AdvanceReason.MANUAL);
        assertEquals(5, p.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        // A URL item with an http URI, which the test expects to be cacheable.
        AudioItem item = new AudioItem("http://127.0.0.1/a.mp3", "A", "c", TrackType.URL, "al", "ar", "1999");
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start.
        parcel.setDataPosition(0);
        AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
        // The year is also checked on its own, next to isSameAs.
        assertTrue(item.isSameAs(back));
        assertEquals("1999", back.getYear());
        assertTrue(back.isCacheable());
    }
}
