/*
 * Repeats a task on the main thread every 500 ms between start and stop: each tick runs the task
 * and reposts itself only while the running flag holds.
 */
package com.seltetra.radios.de.elsalvador;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second while started, to blink a view. */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, INTERVAL_MS);
                }
            }
        };
    }

    public void start() {
        // Guards against starting a second chain of ticks, which would run the task twice per
        // interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
