package com.syrovia.wtonative.utils.concurrent;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Runs tasks on an executor, at most a fixed number at once, the highest priority first (a larger
 * priority by compareTo is more urgent; equal priorities run in the order they came). With
 * preemption allowed, a task that cannot start because all slots are taken interrupts the running
 * task of the lowest lower priority; that task is put back in the queue when it stops and runs
 * again later.
 */
public class PrioritizedTaskScheduler<P extends Comparable<? super P>> {

    public enum PreemptionOptions {
        ALLOWED,
        NOT_ALLOWED
    }

    /**
     * The work of a scheduled task. It should stop with InterruptedException when its thread is
     * interrupted, which is how preemption and cancellation reach it.
     */
    public interface Task {
        void run() throws InterruptedException;
    }

    private final Executor _executor;
    private final int _maxSimultaneous;
    private final PreemptionOptions _preemptionOptions;

    private final List<ScheduledTask> _queue = new ArrayList<ScheduledTask>();
    private final List<ScheduledTask> _running = new ArrayList<ScheduledTask>();
    private long _sequence = 0;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneous, PreemptionOptions preemptionOptions) {
        _executor = executor;
        _maxSimultaneous = maxSimultaneous;
        _preemptionOptions = preemptionOptions;
    }

    public ScheduledTask schedule(P priority, Task task) {
        ScheduledTask scheduled = new ScheduledTask(priority, task);
        synchronized (this) {
            scheduled._sequence = _sequence++;
            _queue.add(scheduled);
        }
        startTasks();
        return scheduled;
    }

    private void startTasks() {
        List<ScheduledTask> toStart = new ArrayList<ScheduledTask>();
        synchronized (this) {
            while (!_queue.isEmpty()) {
                ScheduledTask next = highestQueued();
                if (_running.size() < _maxSimultaneous) {
                    _queue.remove(next);
                    _running.add(next);
                    toStart.add(next);
                } else {
                    if (_preemptionOptions == PreemptionOptions.ALLOWED) {
                        preemptFor(next);
                    }
                    break;
                }
            }
        }
        for (ScheduledTask task : toStart) {
            _executor.execute(task);
        }
    }

    /**
     * Interrupts the lowest running task below the given one, unless one is already stopping for
     * it. The slot is given out when the interrupted task has really stopped.
     */
    private void preemptFor(ScheduledTask waiting) {
        ScheduledTask lowest = null;
        for (ScheduledTask running : _running) {
            if (running._preempted) {
                return;
            }
            if (lowest == null || compare(running, lowest) < 0) {
                lowest = running;
            }
        }
        if (lowest != null && compare(lowest, waiting) < 0) {
            lowest._preempted = true;
            if (lowest._thread != null) {
                lowest._thread.interrupt();
            }
        }
    }

    private ScheduledTask highestQueued() {
        ScheduledTask highest = null;
        for (ScheduledTask task : _queue) {
            if (highest == null || compare(task, highest) > 0) {
                highest = task;
            }
        }
        return highest;
    }

    private int compare(ScheduledTask a, ScheduledTask b) {
        int result = a._priority.compareTo(b._priority);
        if (result == 0) {
            // The earlier task counts as the more urgent one.
            result = a._sequence < b._sequence ? 1 : (a._sequence > b._sequence ? -1 : 0);
        }
        return result;
    }

    public class ScheduledTask implements Runnable {
        private volatile P _priority;
        private final Task _task;
        private long _sequence;
        private Thread _thread;
        private boolean _preempted = false;
        private boolean _cancelled = false;

        ScheduledTask(P priority, Task task) {
            _priority = priority;
            _task = task;
        }

        public P getPriority() {
            return _priority;
        }

        /**
         * Changes the priority; a queued task is reordered, a running one may preempt or be
         * preempted from then on.
         */
        public void setPriority(P priority) {
            _priority = priority;
            startTasks();
        }

        /**
         * Removes a queued task, or interrupts a running one.
         */
        public void cancel() {
            synchronized (PrioritizedTaskScheduler.this) {
                _cancelled = true;
                if (_queue.remove(this)) {
                    return;
                }
                if (_thread != null) {
                    _thread.interrupt();
                }
            }
        }

        @Override
        public void run() {
            boolean requeue;
            synchronized (PrioritizedTaskScheduler.this) {
                // A task preempted before its thread started has not run yet.
                requeue = _preempted && !_cancelled;
                if (!_cancelled && !_preempted) {
                    _thread = Thread.currentThread();
                }
            }
            if (_thread != null) {
                boolean interrupted = false;
                try {
                    _task.run();
                } catch (InterruptedException e) {
                    interrupted = true;
                } catch (RuntimeException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Scheduled task failed");
                }
                synchronized (PrioritizedTaskScheduler.this) {
                    _thread = null;
                    // Clears an interrupt that came after the task stopped looking for it.
                    Thread.interrupted();
                    requeue = interrupted && _preempted && !_cancelled;
                }
            }
            synchronized (PrioritizedTaskScheduler.this) {
                _running.remove(this);
                _preempted = false;
                if (requeue) {
                    _queue.add(this);
                }
            }
            startTasks();
        }
    }
}
