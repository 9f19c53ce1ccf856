package com.mitetix.admixer.common.command;

import android.os.Handler;
import android.os.Looper;

/**
 * Main-thread timer: execute() calls the listener's onComplete after the delay; executing again
 * restarts it, cancel() drops a pending run.
 */
public class DelayedCommand extends Command implements Runnable {
    private final long delay;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DelayedCommand(long delay, OnCommandCompletedListener listener) {
        super(null, listener);
        this.delay = delay;
    }

    @Override
    public void execute() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delay);
    }

    @Override
    public void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onComplete(this);
        }
    }
}
