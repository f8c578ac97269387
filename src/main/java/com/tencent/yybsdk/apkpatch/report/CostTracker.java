/*
 * Keeps named CostTimers for one task in a map guarded by the tracker's lock. Totals and per-id
 * timers use key forms that never collide, such as "total 2" against "2/5".
 */
package com.tencent.yybsdk.apkpatch.report;

import java.util.HashMap;
import java.util.Map;

/**
 * A task's timers: a total per group, and a timer per (group, id).
 */
public class CostTracker {
    private final Map<String, CostTimer> timers = new HashMap<>();

    private synchronized void start(String key) {
        // Each start makes a fresh timer, so restarting a key drops its earlier span.
        CostTimer timer = new CostTimer();
        timer.start();
        timers.put(key, timer);
    }

    private synchronized void stop(String key) {
        CostTimer timer = timers.get(key);
        // Stopping a key that was never started is ignored.
        if (timer != null) {
            timer.end();
        }
    }

    public void startTotal(int group) {
        start("total " + group);
    }

    public void stopTotal(int group) {
        stop("total " + group);
    }

    public synchronized CostTimer getTotal(int group) {
        return timers.get("total " + group);
    }

    public void startTimer(int group, int id) {
        start(group + "/" + id);
    }

    public void stopTimer(int group, int id) {
        stop(group + "/" + id);
    }

    /** @return null when the timer was never started */
    public synchronized CostTimer getTimer(int group, int id) {
        return timers.get(group + "/" + id);
    }
}
