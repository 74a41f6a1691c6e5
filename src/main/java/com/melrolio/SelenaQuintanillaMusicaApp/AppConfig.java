package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Context;

/** The app's name, which the screens share when a track has nothing to say of itself. */
public final class AppConfig {

    private AppConfig() {
    }

    /** The string resource of the app's name. The screens keep it and hand it back to getAppName. */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
