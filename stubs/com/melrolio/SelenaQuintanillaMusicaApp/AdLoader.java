package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screens hand it the layout
 * that would hold their banner, and it shows no ad there.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Would load a banner into the layout; the stand-in leaves the layout empty. */
    public static void load(Activity activity, LinearLayout layout) {
    }

    /** Would fetch a fresh banner when a screen comes back; the stand-in has none. */
    public static void refresh() {
    }
}
