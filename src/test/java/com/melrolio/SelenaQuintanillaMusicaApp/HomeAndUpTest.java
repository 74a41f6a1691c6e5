/*
 * Checks the home screen's section list and the up button that leads back to it. Screen is a bare
 * subclass of AndromoActivity whose parent names and navigation style are static fields, so a test
 * can change what ParentChecker sees. Because static values outlive a test, the last test restores
 * the parent names in finally. One test taps a home row and reads the activity it starts. Another
 * presses home on Screen and expects a clear-top intent to HomeActivity, with Screen finishing.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeAndUpTest {

    /** A screen on the base the sections share, with the parents and navigation style it is given. */
    public static class Screen extends AndromoActivity {
        /**
         * Static so a test can swap it; the default names HomeActivity, which makes up lead home.
         */
        static String[] parents = {HomeActivity.class.getName()};
        static String style = "material";

        @Override
        protected void setContentView() {
            // An empty frame is enough, since the tests only use the toolbar and the up button.
            setContentView(new android.widget.FrameLayout(this));
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Screen";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isParentReachable() {
            // Asks ParentChecker with the current static style, so the answer follows whatever
            // parents and style hold at call time.
            return new ParentChecker().isReachable(this, style);
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        }
    }

    @Test
    public void homeListsEverySectionAndOpensTheChosenOne() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // Takes the first child of the content frame, so home must set its ListView as the whole
        // content view.
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(HomeActivity.SECTIONS.length, sections.getCount());
        assertEquals(home.getString(R.string.Audio508089_activity_title),
                sections.getItemAtPosition(java.util.Arrays.asList(HomeActivity.SECTIONS).indexOf("Audio508089")));
        // Row 3 must start Audio507657, which ties that name to index 3 of SECTIONS.
        sections.performItemClick(null, 3, 3);
        assertEquals(home.getPackageName() + ".Audio507657", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsHome() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        assertTrue(screen.isParentReachable());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // The AND isolates the one flag, ignoring any other flags set on the intent.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theParentIsReachableOnlyAsAnAppScreenWithTheMaterialStyle() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        // "tabs" fails even though the default parent is HomeActivity, so only the material style
        // allows up.
        assertFalse(checker.isReachable(screen, "tabs"));
        // Neither name is an app screen: the first names no class and the second is not an
        // activity, so the check must fail.
        Screen.parents = new String[] {"com.example.NoSuchScreen", "java.lang.String"};
        try {
            assertFalse(checker.isReachable(screen, "material"));
            // Passing with an unknown name listed first shows the checker moves past names it
            // cannot load and keeps looking.
            Screen.parents = new String[] {"com.example.NoSuchScreen", HomeActivity.class.getName()};
            assertTrue(checker.isReachable(screen, "material"));
        } finally {
            Screen.parents = new String[] {HomeActivity.class.getName()};
        }
    }
}
