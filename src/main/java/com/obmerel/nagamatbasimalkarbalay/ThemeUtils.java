/*
 * Stateless helpers. Two read attributes of a context's current theme, getTheme builds a new theme
 * from one style, and the last two read colours from such a theme, so getTheme's result feeds
 * getTextColor and getSecondaryColor.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. An unresolved attribute gives 0,
        // which as a colour is fully transparent black.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * The style an attribute of the context's theme points at, or 0.
     */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty, so the theme holds only this style. force true lets the style
        // override any value already present.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    static int getTextColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme doesn't define the attribute. recycle must come after the read,
        // because it returns the array to a shared pool.
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The active colour faded by the theme's disabled alpha.
     */
    static int getSecondaryColor(Resources.Theme theme, int activeColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha is scaled: opaque 255 with disabledAlpha 0.5 gives round(127.5) = 128,
        // and red, green and blue stay the same.
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
