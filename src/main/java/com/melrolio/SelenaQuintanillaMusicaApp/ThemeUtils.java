package com.melrolio.SelenaQuintanillaMusicaApp;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads the theme attributes that the screens tint their music controls with. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that a theme attribute names, or 0 when the theme does not set it. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour that a theme attribute holds, or 0 when the theme does not set it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context wrapped in a theme style, such as the toolbar's. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when the theme has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
