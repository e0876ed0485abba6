/*
 * new Handler() binds to the looper of the thread that creates the blinker, so every tick runs on
 * that thread.
 */
package com.obmerel.nagamatbasimalkarbalay;

import android.os.Handler;

/**
 * Runs a tick every intervalMillis while running. The owner starts it by posting tickRunnable and
 * setting running; stop() ends it.
 */
final class TitleBlinker {
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable tickRunnable;

    TitleBlinker(final Runnable tick) {
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // Nothing runs or reposts unless running is set, so a tick posted before the flag
                // is set, or while stop is clearing it, ends the chain.
                if (running) {
                    tick.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        // Removing the pending post means no tick runs after stop, even between two intervals.
        handler.removeCallbacks(tickRunnable);
    }
}
