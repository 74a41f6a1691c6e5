/*
 * Checks how next, previous and shuffle follow the repeat and shuffle modes on a three-track list.
 * Also checks that a cancelled expander builds nothing. threeTracks builds the list from asset
 * tracks through PlaylistExpander and sets the current index, so each test starts from a known
 * position.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.PlaylistTrigger;
import com.melrolio.SelenaQuintanillaMusicaApp.Playlist.RepeatMode;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class PlaylistTest {

    private static Playlist threeTracks(RepeatMode repeatMode, int current) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        // Set on the expander before build, so the built playlist takes this mode.
        expander.repeatMode = repeatMode;
        Playlist playlist = expander.addTracks(new String[] {"a.wav", "b.wav", "c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "asset", "asset"}).build();
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void nextAtTheEndStopsUnlessTheWholeListRepeats() {
        Playlist off = threeTracks(RepeatMode.OFF, 2);
        // With OFF, next past the last track returns null and leaves the index at 2.
        assertNull(off.next(PlaylistTrigger.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        Playlist all = threeTracks(RepeatMode.ALL_TRACKS, 2);
        // ALL_TRACKS wraps from index 2 to 0.
        assertEquals("A", all.next(PlaylistTrigger.AUTOMATIC).title);
        assertEquals(0, all.getCurrentIndex());

        Playlist one = threeTracks(RepeatMode.ONE_TRACK, 1);
        // ONE_TRACK replays B on an automatic next, but a manual next moves on to C and returns
        // null past the end.
        assertEquals("B", one.next(PlaylistTrigger.AUTOMATIC).title);
        assertEquals("C", one.next(PlaylistTrigger.MANUAL).title);
        assertNull(one.next(PlaylistTrigger.MANUAL));
    }

    @Test
    public void previousAtTheStartWrapsOnlyWhenTheWholeListRepeats() {
        Playlist off = threeTracks(RepeatMode.OFF, 0);
        assertNull(off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(RepeatMode.ONE_TRACK, 0);
        // Both OFF and ONE_TRACK return null before the first track; only ALL_TRACKS wraps from 0
        // to 2, then steps back to 1.
        assertNull(one.previous());

        Playlist all = threeTracks(RepeatMode.ALL_TRACKS, 0);
        assertEquals("C", all.previous().title);
        assertEquals("B", all.previous().title);
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryOtherOnce() {
        Playlist playlist = threeTracks(RepeatMode.OFF, 1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Shuffling keeps B at index 1 as the current track.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", playlist.getItem(1).title);

        Set<String> played = new HashSet<>();
        // The loop ends at the first null, which repeat OFF brings after the last shuffled track;
        // B must not appear in the set.
        for (AudioItem item = playlist.next(PlaylistTrigger.MANUAL); item != null; item = playlist.next(PlaylistTrigger.MANUAL)) {
            played.add(item.title);
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("A", "C")), played);
    }

    @Test
    public void cancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        expander.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"});
        // addTracks leaves the expander pending until build; after cancel, build returns null and
        // the expander reports cancelled.
        assertTrue(expander.isPending());
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
