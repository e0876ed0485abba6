/*
 * Gives the app's screens one lifecycle. onCreate calls the subclass's setContentView() hook
 * straight after the framework's onCreate. onPostCreate then configures the support action bar and
 * passes its primary colour and text colour to onToolbarSwatchReady. Subclasses answer the
 * abstract questions: whether the toolbar is enabled, whether a parent is reachable, and what
 * their parent class names are. ParentChecker turns those names into a yes or no for the up arrow.
 * The options-menu overload folds the subclass's own show flag into the framework's answer.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, then the action
 * bar, and tells the subclass the bar's colours once it is set up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go up to: another class of its parent class
     * names that exists in the app.
     */
    public static class ParentChecker {
        /**
         * Loads each listed name as a class in the app's package, skipping the activity's own
         * class. It answers true at the first class that exists. For package "p", names {"Main",
         * "Detail"} and an activity of class p.Detail, only p.Main is tried. An empty array, or an
         * activity that is not an AndromoActivity, gives false. The style argument plays no part
         * in the result.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity))
                return false;
            final String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            final String packagePrefix = activity.getPackageName() + ".";
            for (String name : names) {
                if (!activity.getClass().getName().equals(packagePrefix + name)) {
                    try {
                        // Class.forName also initialises the class it finds; a
                        // ClassNotFoundException just moves the loop on to the next name.
                        Class.forName(packagePrefix + name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    public void onDelayedAdLoad() {
    }

    /**
     * toolbarColor is -1 when the bar has no colour of its own.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set right after super.onCreate, so a subclass's onCreate can find its
        // views once its own call to super returns.
        setContentView();
    }

    /**
     * The bar is set up after the subclass's onCreate, once its views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        final ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            // The up arrow is shown only when the subclass reports a reachable parent.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            // A theme that does not set toolbar_theme gives 0 here. The text colour is then passed
            // as -1, the same value the hook documents for "no colour".
            final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                    toolbarThemeResId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getTheme(this, toolbarThemeResId)) : -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * show is the subclass's answer whether the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu is shown only when both the framework and the subclass say so; the inflater is
        // not used here.
        return super.onCreateOptionsMenu(menu) && show;
    }
}
