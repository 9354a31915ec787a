package com.torsatec.virzhaofflinehits;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme, and from the toolbar theme it names, for the
 * music controls.
 */
public class ThemeUtils {
    /**
     * @return the colour the theme gives attr, 0 when it gives none
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /**
     * @return the resource the theme gives attr (a style for R.attr.toolbar_theme), 0 when none
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    /**
     * @return a context whose theme is the context's own with the theme themeResId laid over it
     */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return the primary text colour of the (themed) context
     */
    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    /**
     * @return the secondary text colour of the (themed) context, fallback when it has none
     */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        // TypedArray.getColor also takes a colour state list and gives its default colour.
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
