/*
 * Posts one self-rescheduling tick to a main-thread Handler; each tick calls the wrapped runnable,
 * then reposts itself 500 ms later while the running flag holds. stop clears the flag and removes
 * any pending tick.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main looper every 500 ms between start() and stop().
 */
class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            // The runnable may have called stop().
            if (running) {
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Starts the beat; does nothing while it is already running.
     */
    void start() {
        if (running) {
            return;
        }
        running = true;
        // The first call comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        running = false;
        // removeCallbacks drops a tick that is already queued, and the cleared flag stops a tick
        // that is running now from reposting.
        handler.removeCallbacks(tick);
    }
}
