package com.torsatec.virzhaofflinehits;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * The app's name, for the share text when no track can be named.
 */
public class AppInfo {
    /**
     * @return the resource id of the app's label, 0 when the label is not a resource
     */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelId) {
        if (labelId != 0) {
            return context.getString(labelId);
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info.loadLabel(context.getPackageManager()).toString();
    }
}
