// Stand-in for the analytics service (not rebuilt here): events are only logged.
package com.pelridex.thirunallaru;

import android.util.Log;

/**
 * Stand-in for the analytics service the app reports events to; that service is not rebuilt.
 * Events are only logged with android.util.Log (tag "Analytics"), nothing is sent.
 */
public class Analytics {

    private static final String TAG = "Analytics";

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
