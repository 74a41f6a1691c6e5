package com.melrolio.SelenaQuintanillaMusicaApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void appCompatActivityStartsWithTheAppsResources() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        assertNotNull(activity.getSupportActionBar());
        assertEquals("Music", activity.getString(R.string.app_name));
    }
}
