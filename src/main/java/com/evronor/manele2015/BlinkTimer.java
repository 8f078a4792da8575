package com.evronor.manele2015;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start() and stop().
 */
public class BlinkTimer {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL);
        } // run()
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    } // BlinkTimer()


    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    } // start()


    public void stop() {
        handler.removeCallbacks(tick);
    } // stop()
} // class BlinkTimer
