package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stub: the shrunk name of a menu item helper that no package serves, written from its callers. b
 * shows a progress bar as the item's action view, a removes it, through the real MenuItem calls.
 */
public final class g {
    private g() {
    }

    public static void b(MenuItem item) {
        item.setActionView(com.obmerel.nagamatbasimalkarbalay.R.layout.refresh_action);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
