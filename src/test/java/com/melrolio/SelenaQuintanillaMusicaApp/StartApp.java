/*
 * Opens HomeActivity through Robolectric's full setup and prints its action bar title. It then
 * prints each item of the list that is the first child of the content view, one indented line per
 * item. It asserts nothing, so it fails only if setup or a cast throws.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app's launcher screen in Robolectric and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        System.out.println(home.getSupportActionBar().getTitle());
        ListView sections = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < sections.getCount(); i++) {
            System.out.println("  " + sections.getItemAtPosition(i));
        }
    }
}
