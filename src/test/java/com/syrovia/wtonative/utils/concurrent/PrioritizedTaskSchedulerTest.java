/*
 * Checks the prioritized task scheduler on a background executor. It runs at most its limit of
 * tasks at once and starts queued tasks highest priority first. When preemption is allowed, a
 * higher-priority task interrupts a running lower one, which later runs again. Each test task
 * records its start, tracks how many tasks run at once, blocks on a gate latch, and counts down a
 * done latch when it completes.
 */
package com.syrovia.wtonative.utils.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrovia.wtonative.utils.concurrent.PrioritizedTaskScheduler.PreemptionOptions;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PrioritizedTaskSchedulerTest {
    /**
     * Copy-on-write because tasks append from worker threads while the test thread reads.
     */
    private final List<String> _started = new CopyOnWriteArrayList<String>();
    private final AtomicInteger _running = new AtomicInteger();
    private final AtomicInteger _maxRunning = new AtomicInteger();

    private PrioritizedTaskScheduler.Task task(final String name, final CountDownLatch gate, final CountDownLatch done) {
        return new PrioritizedTaskScheduler.Task() {
            @Override
            public void run() throws InterruptedException {
                _started.add(name);
                int now = _running.incrementAndGet();
                _maxRunning.set(Math.max(_maxRunning.get(), now));
                try {
                    // If the wait is interrupted, the exception leaves without counting down done,
                    // but finally still lowers the running count.
                    gate.await();
                } finally {
                    _running.decrementAndGet();
                }
                done.countDown();
            }
        };
    }

    @Test
    public void runsAtMostTheLimitHighestPriorityFirst() throws Exception {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(new BackgroundExecutor(), 2,
                PreemptionOptions.NOT_ALLOWED);
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            // Three tasks of equal priority against a limit of two.
            scheduler.schedule(5, task("t" + i, gate, done));
        }
        // Gives the executor time to start what it will; with the gate closed, only two may have
        // started.
        Thread.sleep(200);
        assertEquals(2, _started.size());
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(2, _maxRunning.get());

        // One at a time, the queued tasks start in priority order.
        _started.clear();
        // With a limit of one, "first" takes the slot and blocks on the closed gate while the
        // other three queue.
        scheduler = new PrioritizedTaskScheduler<Integer>(new BackgroundExecutor(), 1, PreemptionOptions.NOT_ALLOWED);
        gate = new CountDownLatch(1);
        done = new CountDownLatch(4);
        scheduler.schedule(5, task("first", gate, done));
        scheduler.schedule(1, task("low", gate, done));
        scheduler.schedule(3, task("high", gate, done));
        scheduler.schedule(2, task("mid", gate, done));
        gate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Queued priorities 1, 3 and 2 start as 3, 2, 1, so a larger number means a higher
        // priority.
        assertEquals(Arrays.asList("first", "high", "mid", "low"), _started);
    }

    @Test
    public void higherPriorityPreemptsAndTheLowerRunsAgain() throws Exception {
        PrioritizedTaskScheduler<Integer> scheduler = new PrioritizedTaskScheduler<Integer>(new BackgroundExecutor(), 1,
                PreemptionOptions.ALLOWED);
        CountDownLatch lowGate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(2);
        // The low task blocks on its own gate and holds the only slot.
        scheduler.schedule(1, task("low", lowGate, done));
        Thread.sleep(100);
        // Priority 9 outranks 1 and its gate is already open, so it preempts low and finishes at
        // once.
        scheduler.schedule(9, task("high", new CountDownLatch(0), done));
        Thread.sleep(200);
        lowGate.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // low appears twice, once before preemption and once when it runs again after high, and
        // the limit of one held throughout.
        assertEquals(Arrays.asList("low", "high", "low"), _started);
        assertEquals(1, _maxRunning.get());
    }
}
