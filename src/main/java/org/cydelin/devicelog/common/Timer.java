/*
 * Logs profiling times under the "timing" tag. start() records a timer whose level is the number
 * of timers still open, and logs the milliseconds since the last start or finish. finish() logs
 * the time since that timer started and removes it from the shared set. The set and previousTime
 * are updated under allLock, and each timer should be finished so that later levels stay right.
 */
package org.cydelin.devicelog.common;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Timer for code profiling
 * - log lines are prefixed with spaces by nesting level
 */
public class Timer {
    private final static Object allLock = new Object();
    private final static Set<Timer> all = new HashSet<Timer>();

    private static long get() {
        // elapsedRealtime is monotonic, so wall-clock changes don't skew the timings.
        return SystemClock.elapsedRealtime();
    }

    private static long previousTime = get();

    private final String message;
    private final int level;
    private final long started;

    private Timer(String message, int level) {
        this.message = message;
        this.level = level;
        started = get();
        long previousDiff = get() - previousTime;
        Log.d("timing", prefix() + this.message + " - " + previousDiff + " ms");
    }

    public static Timer start(String message) {
        synchronized (allLock) {
            // With two timers open, a new timer gets level 2 and is indented four spaces.
            int level = all.size();
            Timer timer = new Timer(message, level);
            all.add(timer);
            setPreviousTime();
            return timer;
        }
    }

    private long getTime() {
        return get() - started;
    }

    private String prefix() {
        // level NUL characters, each replaced by two spaces.
        return new String(new char[level]).replace("\0", "  ");
    }

    private void unregister() {
        synchronized (allLock) {
            all.remove(this);
            setPreviousTime();
        }
    }

    private static void setPreviousTime() {
        previousTime = get();
    }

    public void finish() {
        Log.d("timing", prefix() + "/" + message + " - " + getTime() + " ms");
        unregister();
    }

    public void finish(String message) {
        Log.d("timing", prefix() + "/" + this.message + ": " + message + " - " + getTime() + " ms");
        unregister();
    }
}
