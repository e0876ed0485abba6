/*
 * Gives callers load and reset calls for an ad layout; both bodies are empty, so calling them
 * changes nothing.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it loads no ad and leaves the ad layout empty.
 */
final class ContentAds {
    private ContentAds() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
