/*
 * Checks PlaylistAdapter binding, TimeFormatter boundaries and BlinkController timing. The adapter
 * test builds a playlist from a section's resource arrays and makes track 1 current. It lays the
 * RecyclerView out by hand at 480 by 800 pixels, reads the bound rows, then fires a click and a
 * context menu. Both callbacks append to the shared events list, whose order is asserted. The
 * blink test reuses that list to count ticks while it advances the paused main looper.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void bindsASectionsRowsAndHandsOnTapsAndContextMenus() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        Playlist playlist = new Playlist.PlaylistExpander(activity).fromResources(activity, R.array.Audio507638_track_files,
                R.array.Audio507638_track_titles, R.array.Audio507638_track_descriptions, R.array.Audio507638_track_types).build();
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(activity, position -> events.add("tap " + position),
                (ContextMenu menu, int position) -> events.add("menu " + position), playlist, R.layout.audio_list_row_audio507638);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measuring and laying out by hand makes the RecyclerView create and bind its rows now, so
        // they can be read as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // getItem(3) returning null below shows the list has exactly three items, and all three
        // fit in 800 pixels.
        assertEquals(3, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("Second Tone", ((TextView) second.findViewById(R.id.row_title)).getText().toString());
        // Only the current row is activated and shows "Stopped"; the third row shows an empty
        // state.
        assertEquals("Stopped", ((TextView) second.findViewById(R.id.row_state)).getText().toString());
        assertTrue(second.isActivated());
        assertFalse(list.getChildAt(0).isActivated());
        assertEquals("", ((TextView) list.getChildAt(2).findViewById(R.id.row_state)).getText().toString());

        list.getChildAt(2).performClick();
        list.getChildAt(0).showContextMenu();
        assertEquals(List.of("tap 2", "menu 0"), events);
        assertEquals("Third Tone", adapter.getItem(2).title);
        // An index past the end returns null instead of throwing.
        assertNull(adapter.getItem(3));
    }

    @Test
    public void formatsTimesAtTheirBoundaries() {
        assertEquals("0:00", TimeFormatter.format(0));
        // 59999 ms is 59.999 s, which truncates to 0:59; the minute only carries at 60000.
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:00", TimeFormatter.format(60000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        // Hours appear from 3600000 ms; 36123000 is 10 h, 2 min and 3 s, giving "10:02:03".
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        assertEquals("10:02:03", TimeFormatter.format(36123000));
    }

    @Test
    public void blinksBetweenStartAndStopOnTheMainLooper() {
        BlinkController blink = new BlinkController(() -> events.add("blink"));
        blink.start();
        // Starting twice, then idling 1.1 s, must yield exactly two ticks.
        blink.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, events.size());
        // Two more seconds of idling after stop add nothing, so stop removes every pending tick.
        blink.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, events.size());
    }
}
