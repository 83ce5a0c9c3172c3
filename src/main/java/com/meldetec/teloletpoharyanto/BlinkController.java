/*
 * Drives a self-reposting tick on the main looper: each tick runs the wrapped Runnable and then
 * schedules itself again.
 */
package com.meldetec.teloletpoharyanto;

import android.os.Handler;
import android.os.Looper;

/*
    Runs its Runnable every half second on the UI thread between start() and stop().
*/

public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable blink) {
        this.blink = blink;
    }

    public void start() {
        // Clearing any pending tick first means a second start() restarts the delay instead of
        // running two loops.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
