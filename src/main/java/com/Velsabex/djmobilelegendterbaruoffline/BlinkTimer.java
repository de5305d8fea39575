/*
 * Calls a caller-supplied Runnable every 500 ms on the main thread, from start until stop. The
 * loop Runnable reposts itself after each tick, and the running flag keeps it from being scheduled
 * twice.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every 500 ms on the main thread until stopped (blinks the time while paused).
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduled after the tick, so a slow tick delays the next one rather than
            // overlapping it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starting a running timer does nothing, so the tick is never scheduled twice.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        // Removes the pending tick, so no further call happens; stopping a timer that is not
        // running has no effect.
        handler.removeCallbacks(loop);
    }
}
