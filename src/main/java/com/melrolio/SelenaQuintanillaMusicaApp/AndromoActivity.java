package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the section screens: it sets up their content and action bar, leads Up to their
 * parent screen, hands them the toolbar's colours, loads their ad after a delay and logs each
 * screen view under the screen's analytics title and type.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private static final String TAG = "AndromoActivity";
    private static final long AD_DELAY_MILLIS = 1000;

    /** Decides whether a screen's Up button leads anywhere. */
    public static class ParentChecker {

        /**
         * With the "material" navigation style, which has an Up button, the parent is reachable
         * when one of the screen's parent class names is an activity of this app.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && activity.getParentClass() != null;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's content view; called from onCreate before the screen finds its views. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether the status bar takes the toolbar's dark colour. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** A detail screen's Up goes back to where the user came from rather than to its parent. */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens that Up may lead to, the first one that exists first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * Hands the screen the toolbar's background colour and the colour for its text and icons;
     * -1 for either means the screen keeps its theme's colour.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    /** Runs a moment after the screen has been created, when its ad may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its items into the menu; the menu
     * is shown. The screens pass false for the flag, which nothing here reads.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Class<?> parent = getParentClass();
        if (!isDetailActivity() && parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        finish();
        return true;
    }

    Class<?> getParentClass() {
        String[] names = getParentClassNamesArray();
        for (String name : names != null ? names : new String[0]) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // Not a screen of this app; the next name may be.
            }
        }
        return null;
    }
}
