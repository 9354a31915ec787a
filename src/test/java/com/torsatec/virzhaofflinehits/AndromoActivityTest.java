/*
 * Checks the base screen's start-up order and its parent lookup under Robolectric. The nested
 * Screen subclass records what the base class hands it: whether its content view existed when the
 * toolbar colours arrived, which toolbar colour came, and how many delayed ad loads ran. The first
 * test runs a whole start-up and reads those records. The second drives ParentChecker through the
 * shadow package manager, first registering an activity named PARENT and then disabling it.
 */
package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    static final String PARENT = "com.torsatec.virzhaofflinehits.ParentScreen";

    public static class Screen extends AndromoActivity {
        /**
         * Static so a test can set the parent names before Robolectric builds the screen; each
         * test assigns it first, since a static value would otherwise carry over from an earlier
         * test.
         */
        static String[] parents = {};
        View content;
        int controlsColor;
        boolean contentAtSwatch;
        int adLoads;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the screen is built under an AppCompat theme; the first
            // test compares the toolbar colour with this theme's colorPrimary.
            setTheme(R.style.Theme_AppCompat_Light_DarkActionBar);
            super.onCreate(savedInstanceState);
            // Looked up after super.onCreate; the first test asserts it is found, so the base
            // class must have called setContentView() by then.
            content = findViewById(android.R.id.list);
        }

        @Override
        protected void setContentView() {
            FrameLayout layout = new FrameLayout(this);
            // This id is what onCreate looks the layout up by.
            layout.setId(android.R.id.list);
            setContentView(layout);
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
            controlsColor = toolbarColor;
            // True only if onCreate had already stored the content view when the colours came; the
            // first test asserts it.
            contentAtSwatch = content != null;
        }

        @Override
        public void onDelayedAdLoad() {
            // Counted after the base class's own handling, so the first test can assert exactly
            // one load per start-up.
            super.onDelayedAdLoad();
            adLoads++;
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "";
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }
    }

    @Test
    public void contentIsInBeforeTheScreenLooksUpItsViewsThenColoursAndOneAdLoadFollow() {
        Screen.parents = new String[] {};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(screen.content);
        assertTrue(screen.contentAtSwatch);
        assertEquals(ThemeUtils.getAttrColor(screen, R.attr.colorPrimary), screen.controlsColor);
        assertEquals(1, screen.adLoads);
        ActionBar actionBar = screen.getSupportActionBar();
        // With no parent names the action bar gets no up arrow, so the DISPLAY_HOME_AS_UP bit is
        // clear.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void parentIsReachableOnlyWhileDeclaredAndEnabled() {
        // Three names: the screen itself, one the package manager never knows, and PARENT, which
        // is unknown until the test registers it below.
        Screen.parents = new String[] {Screen.class.getName(), "com.torsatec.virzhaofflinehits.Missing", PARENT};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        AndromoActivity.ParentChecker checker = new AndromoActivity.ParentChecker();
        assertFalse(checker.isReachable(screen, "material"));

        ActivityInfo info = new ActivityInfo();
        info.packageName = screen.getPackageName();
        info.name = PARENT;
        // Registering PARENT under the app's package is what turns isReachable true.
        shadowOf(screen.getPackageManager()).addOrUpdateActivity(info);
        assertTrue(checker.isReachable(screen, "material"));

        // Disabling the same component makes it unreachable again although it stays registered.
        screen.getPackageManager().setComponentEnabledSetting(new ComponentName(screen, PARENT),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(checker.isReachable(screen, "material"));
    }
}
