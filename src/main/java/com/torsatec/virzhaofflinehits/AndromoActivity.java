package com.torsatec.virzhaofflinehits;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the screens. Its onCreate puts the screen's content in through setContentView(), so the
 * screen can look its views up right after super.onCreate, and shows the Up arrow when the screen
 * has a parent to go back to. Once the screen has built its views, the toolbar colour goes to
 * onToolbarSwatchReady, and the ad loads through onDelayedAdLoad after the screen is up.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen inflates its music controls in its own onCreate, so they get the toolbar
        // colour only now. -1 lets the screen take the icon colour from its toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        // Posted, so the ad loads once the screen is showing and does not hold up its start.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The parent screen opened this one, so going Up is going back to it.
        finish();
        return true;
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Called by the screens' onCreateOptionsMenu after they have added their own items.
     *
     * @param addItems whether the base should add items of its own; it has none, and the screens
     *                 pass false
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once, after the screen is up; screens load their ad here.
     */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** @return false to hide the toolbar */
    protected abstract boolean isToolbarEnabled();

    /** @return true when the screen sets the window colour itself */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** @return true when a parent screen can be started, which shows the Up arrow */
    protected abstract boolean isParentReachable();

    /** @return true for a screen opened from a list, which always shows the Up arrow */
    protected abstract boolean isDetailActivity();

    /** @return the class names of the screens that are this one's parent */
    public abstract String[] getParentClassNamesArray();

    /**
     * Called with the toolbar colour once the screen's views exist.
     *
     * @param toolbarColor the colour for the music controls' background, -1 for none
     * @param iconColor    the colour for the controls' icons and text, -1 to take the toolbar
     *                     theme's
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int iconColor);

    /**
     * Tells whether a screen's parent can be started: one of the classes the screen names in
     * getParentClassNamesArray, other than the screen itself, is an activity of this app that is
     * present and enabled.
     */
    public static class ParentChecker {
        /**
         * @param navigationStyle the navigation style the screens pass; the check does not
         *                        depend on it
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name != null && !name.equals(activity.getClass().getName())) {
                    // resolveActivity finds an explicit component only when it is declared and
                    // enabled.
                    Intent intent = new Intent().setClassName(activity, name);
                    if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
