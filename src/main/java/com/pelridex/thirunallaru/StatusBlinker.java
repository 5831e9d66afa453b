/*
 * Repeats a caller's tick on the main thread until stopped. start posts the loop at once, and each
 * run of the loop calls the tick and then posts itself again 500 ms later; stop removes whatever
 * post is pending.
 */
package com.pelridex.thirunallaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main looper every half second between start and stop. The screen uses it to
 * blink the time of a paused track.
 */
public class StatusBlinker {
    private static final long INTERVAL_MILLIS = 500;

    /**
     * Bound to the main looper whatever thread builds the blinker, so the tick always runs on the
     * main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means the 500 ms are counted from the end of one tick to
            // the next one.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public StatusBlinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting again while running restarts the cycle, so there is never more than one loop.
     */
    public void start() {
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
