/*
 * Looks up an activity's title string by the activity's position in the activity_000_classes
 * array, and gives "" when there is no such position or no such string.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.content.Context;

/**
 * The title of an activity by its position in the activity_000_classes array: the string
 * "<ClassName>_activity_title".
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    static String getTitle(Context context, int activityIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex < 0 || activityIndex >= classNames.length)
            return "";
        // For a class name "MainActivity" this looks up the string "MainActivity_activity_title".
        // getIdentifier gives 0 when no such string exists, and the method then returns "" instead
        // of throwing.
        int id = context.getResources().getIdentifier(classNames[activityIndex] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
