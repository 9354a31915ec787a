package com.torsatec.virzhaofflinehits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad network's loader, which has no package here. It takes the screens'
 * calls and shows no ads: the ad layout is left as it is.
 */
public class AdLoader {
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reset() {
    }
}
