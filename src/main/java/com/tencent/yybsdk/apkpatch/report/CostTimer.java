/*
 * Times one span with the wall clock. Calling start again reuses the timer, and until end is
 * called again getCost returns 0.
 */
package com.tencent.yybsdk.apkpatch.report;

/**
 * One span of time, in milliseconds since the epoch.
 */
public class CostTimer {
    private long startTime;
    private long endTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /** The time from start to end, or 0 before end. */
    public long getCost() {
        // Before end, endTime is either 0 or older than startTime, so this returns 0.
        return endTime >= startTime ? endTime - startTime : 0;
    }
}
