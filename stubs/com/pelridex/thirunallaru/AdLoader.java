// Stand-in for the ad service (not rebuilt here): no ad is shown.
package com.pelridex.thirunallaru;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills the screen's ad layout; that service is not rebuilt.
 * No ad shows: each request is only logged, and the ad layout is left empty.
 */
public class AdLoader {

    private static final String TAG = "AdLoader";

    /**
     * Asks for an ad in adLayout (null when the screen has no ad layout).
     */
    public static void load(Context context, LinearLayout adLayout) {
        Log.i(TAG, "ad request from " + context.getClass().getSimpleName()
                + ((adLayout != null) ? "" : " without an ad layout") + ": no ad service, nothing shown");
    }

    /**
     * Resumes ads when a screen comes back.
     */
    public static void resume() {
        Log.i(TAG, "resume: no ad service, nothing shown");
    }
}
