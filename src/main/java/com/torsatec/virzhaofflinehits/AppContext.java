package com.torsatec.virzhaofflinehits;

import android.content.Context;

/**
 * The application, for static methods whose callers pass no Context.
 */
final class AppContext {

    private AppContext() {
    }

    /** Null only if the platform does not answer, which does not happen in an app process. */
    static Context get() {
        try {
            // The platform keeps the process's application here; the SDK has no public getter.
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
