package com.torsatec.virzhaofflinehits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start and stop. The step
 * itself flips the view's visibility.
 */
public class BlinkController {
    private static final long BLINK_INTERVAL = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, BLINK_INTERVAL);
        }
    };

    public BlinkController(Runnable step) {
        this.step = step;
    }

    public void start() {
        // A second start (another Paused broadcast) must not run a second loop beside the first.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
