/*
 * Checks three screens whose track lists must be expanded before they can be used. Each screen is
 * started by name, and its list is expected to appear only after the host settles. One test
 * presses next before the list exists and expects the no-playlist toast. After settling, it
 * expects a saved playlist file and one row per shipped track. The other test expects the refresh
 * item's spinner to turn until the host settles again.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The screens whose shipped lists hold remote tracks, which their managers expand and save. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableListTest {

    /**
     * "{0}" labels each run with its screen name, so a failure reads as
     * ExpandableListTest[Audio508089].
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio507643"}, {"Audio508089"}, {"Audio508095"}});
    }

    private final String screen;
    private final AppHost host = new AppHost();

    public ExpandableListTest(String screen) {
        this.screen = screen;
    }

    /**
     * The class name is this test's package joined to the parameter, so each parameter must be the
     * simple name of an activity in that package.
     */
    private Activity start() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(getClass().getPackage().getName() + "." + screen);
        return Robolectric.buildActivity(type).setup().get();
    }

    private int shippedTracks(Activity activity) {
        // The array is looked up by name at run time as the screen name plus "_track_files"; a
        // missing array gives id 0, and getStringArray then throws.
        int files = activity.getResources().getIdentifier(screen + "_track_files", "array", activity.getPackageName());
        return activity.getResources().getStringArray(files).length;
    }

    @Test
    public void beforeItsListArrivesTheControlsSayThereIsNone() throws Exception {
        Activity activity = start();
        // Clicked before any settle, so the list cannot have arrived yet.
        activity.findViewById(R.id.next).performClick();
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.settle();
        assertEquals(shippedTracks(activity), ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
    }

    @Test
    public void refreshExpandsTheListAgainWhileItsSpinnerTurns() throws Exception {
        Activity activity = start();
        host.settle();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before and after settle, so the spinner must last exactly as long as the pending
        // work.
        assertTrue(MenuItemCompat.isActionViewExpanded(refresh));
        host.settle();
        assertFalse(MenuItemCompat.isActionViewExpanded(refresh));
        assertEquals(shippedTracks(activity), ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
