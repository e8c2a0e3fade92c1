/*
 * Schedules Runnables on one shared java.util.Timer and uses a volatile flag to track whether a
 * scheduled task has yet to start. Each schedule call sets the flag before handing its task to the
 * timer, and the task clears it just before running the Runnable.
 */
package jp.co.rensalio.chicken.util.lib;

import android.support.annotation.NonNull;

import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {
    private final Timer timer = new Timer();
    /**
     * Volatile because it is written on the timer's background thread and read from callers'
     * threads.
     */
    private volatile boolean mIsValid = false;

    public MyTimer() {
    }

    public MyTimer(Runnable task, long delay) {
        this.schedule(task, delay);
    }

    public MyTimer(Runnable task, long delay, long interval) {
        this.schedule(task, delay, interval);
    }

    @NonNull
    public static MyTimer scheduleInterval(Runnable task, long delay, long interval) {
        return new MyTimer(task, delay, interval);
    }

    public TimerTask schedule(final Runnable task, long delay) {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mIsValid = false;
                task.run();
            }
        };
        // Set before scheduling, so a task that runs at once clears it after, not before.
        mIsValid = true;
        timer.schedule(timerTask, delay);
        return timerTask;
    }

    public TimerTask schedule(final Runnable task, long delay, long interval) {
        final TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                mIsValid = false;
                task.run();
            }
        };
        mIsValid = true;
        // Fixed-delay repetition: each run starts interval ms after the previous run actually
        // began.
        timer.schedule(timerTask, delay, interval);
        return timerTask;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public void cancel() {
        // A cancelled Timer rejects later scheduling with IllegalStateException, so this object
        // cannot be reused.
        timer.cancel();
        mIsValid = false;
    }

    public Timer getTimer() {
        return timer;
    }

}
