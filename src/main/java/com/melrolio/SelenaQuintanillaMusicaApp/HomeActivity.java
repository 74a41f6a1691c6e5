/*
 * Shows the section titles as a plain list and opens a section's screen when its row is tapped.
 * Rows are built from TITLES in array order, and a tap's position picks the class name at the same
 * index of SECTIONS, so the two arrays work as one table.
 */
package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The app's home: the list of its sections, each opening its section's screen. */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Each entry is a simple class name that onItemClick appends to the package name. It must
     * share its index with the matching title in TITLES, and both arrays must keep equal length.
     */
    static final String[] SECTIONS = {"Audio507638", "Audio507643", "Audio507654", "Audio507657", "Audio507663",
            "Audio507690", "Audio508089", "Audio508091", "Audio508095", "Audio508371"};
    private static final int[] TITLES = {R.string.Audio507638_activity_title, R.string.Audio507643_activity_title,
            R.string.Audio507654_activity_title, R.string.Audio507657_activity_title, R.string.Audio507663_activity_title,
            R.string.Audio507690_activity_title,
            R.string.Audio508089_activity_title, R.string.Audio508091_activity_title, R.string.Audio508095_activity_title,
            R.string.Audio508371_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are resolved here, not in the static array, because getString needs the activity
        // as a context.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The screen is found by name at run time. Tapping row 0 starts the class named
        // getPackageName() + ".Audio507638", and a name with no declared activity makes
        // startActivity throw ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + SECTIONS[position]));
    }
}
