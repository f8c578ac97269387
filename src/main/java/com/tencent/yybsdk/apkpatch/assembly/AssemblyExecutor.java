/*
 * Wraps a single-thread ThreadPoolExecutor with an unbounded queue, plus a done counter guarded by
 * this object's monitor. Each executed task increments the counter in a finally block, and
 * skipTask increments it for blocks that are not run. The waits block until the counter reaches
 * blockCount or the worker is shut down. reset must be called before a new round, because
 * doneCount otherwise carries over.
 */
package com.tencent.yybsdk.apkpatch.assembly;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs assembly tasks one at a time, in order, on one worker thread. A round is done when its
 * blockCount blocks were each executed or skipped; the waits end then, or at shutdown.
 */
public class AssemblyExecutor {
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
    private int blockCount;
    private int doneCount;

    public AssemblyExecutor(int blockCount) {
        this.blockCount = blockCount;
    }

    /** Starts a round of blockCount blocks. */
    public synchronized void reset(int blockCount) {
        this.blockCount = blockCount;
        this.doneCount = 0;
    }

    /** @throws java.util.concurrent.RejectedExecutionException after shutdown */
    public void execute(final Runnable task) {
        // The wrapper counts the block even when task.run throws, so a failing block can't stall
        // the round.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    skipTask();
                }
            }
        });
    }

    /** Counts a block of the round as done without running anything. */
    public synchronized void skipTask() {
        doneCount++;
        notifyAll();
    }

    /** @return false when the time ran out first */
    public synchronized boolean awaitTasks(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        // Shutdown also ends the wait, so awaitTasks returns true after shutdown even when blocks
        // are left.
        while (doneCount < blockCount && !worker.isShutdown()) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return false;
            }
            // timedWait releases the monitor; an early wakeup loops back and recomputes the time
            // left.
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return true;
    }

    public synchronized void join() throws InterruptedException {
        while (doneCount < blockCount && !worker.isShutdown()) {
            wait();
        }
    }

    /** Drops the queued tasks and lets the running one end. */
    public void shutdown() {
        worker.shutdown();
        // Tasks cleared from the queue never run their finally block, so doneCount stays short;
        // that is why the waits also check isShutdown.
        worker.getQueue().clear();
        synchronized (this) {
            // Wakes waiting threads so they see the shutdown and return.
            notifyAll();
        }
    }

    public boolean isShutdown() {
        return worker.isShutdown();
    }

    /** Shuts down and waits for the running task to end. */
    public void joinRunningTasks() throws InterruptedException {
        shutdown();
        // Long.MAX_VALUE nanoseconds is, in effect, a wait without a limit.
        worker.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
    }
}
