/*
 * Exercises the Operation lifecycle of start, pause, resume, cancel and failure through
 * StepOperation, a two-step operation that the test drives by releasing semaphore permits.
 * started() registers a work-done handler that records the operation's state at dispatch time in
 * _done. awaitDone waits on that queue, and a later emptiness check shows the signal fired only
 * once. The short sleeps give the worker thread time to block on a permit or reach an interruption
 * check before the assertions run.
 */
package com.syrovia.wtonative.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class OperationTest {

    /** Two steps, each after a permit and an interruption check. */
    static class StepOperation extends Operation<Integer> {
        /**
         * Starts with no permits, so doWork blocks in acquire until the test releases one. This
         * holds the worker at a known point.
         */
        final Semaphore _go = new Semaphore(0);
        /**
         * Counts calls to doWork, which lets a test tell a restarted doWork from one that
         * continued.
         */
        final AtomicInteger _runs = new AtomicInteger();
        /**
         * Passed to checkForInterruption. The test that sets it expects a pause to leave doWork,
         * and a resume to call doWork again from the start.
         */
        volatile boolean _throwOnPause;
        /**
         * Thrown only on the first call, so a resumed run goes through both steps normally.
         */
        volatile Exception _failFirstRun;

        StepOperation(boolean terminalFailure) {
            super(true);
            _isCancelable = true;
            _isPausable = true;
            // Decides whether a failed operation may be resumed or cancelled; see
            // onlyAFailureThatIsNotTerminalCanBeResumed.
            _isFailureTerminal = terminalFailure;
        }

        @Override
        protected void doWork() throws Throwable {
            // The counter is incremented on every call, whether or not the call throws.
            if (_runs.incrementAndGet() == 1 && _failFirstRun != null) {
                throw _failFirstRun;
            }
            for (int step = 1; step <= 2; step++) {
                _go.acquire();
                // Runs after each permit, so a pause or cancel requested while the worker was
                // blocked takes effect before progress moves. In the first test, two permits
                // released during the pause still leave progress null.
                checkForInterruption(_throwOnPause);
                // Progress is 1 after the first step and 2 when doWork ends normally.
                updateProgress(step);
            }
        }
    }

    private final LinkedBlockingQueue<OperationState> _done = new LinkedBlockingQueue<OperationState>();

    private StepOperation started(StepOperation op) throws Exception {
        // The state is read inside the handler, so it is the final state at the moment work-done
        // is dispatched.
        op.getWorkDoneSignal().add(operation -> _done.add(operation.getState()));
        op.start(Executors.newCachedThreadPool());
        return op;
    }

    private OperationState awaitDone() throws InterruptedException {
        // A five-second limit makes an absent dispatch fail the test instead of hanging it.
        OperationState state = _done.poll(5, TimeUnit.SECONDS);
        assertTrue("work-done was not dispatched", state != null);
        return state;
    }

    @Test
    public void pauseHoldsTheWorkUntilResumeAndDoneFollowsTheFinalStateOnce() throws Exception {
        StepOperation op = started(new StepOperation(false));
        try {
            // A second start is rejected with DoubleStartException even when given a different
            // executor.
            op.start(Executors.newCachedThreadPool());
            fail("a second start must throw");
        } catch (Operation.DoubleStartException expected) {
        }
        assertTrue(op.pause());
        // The second pause returns false because the operation is already paused.
        assertFalse(op.pause());
        op._go.release(2);
        Thread.sleep(200);
        // Both permits were released during the pause, yet no step has passed
        // checkForInterruption, so progress is still null.
        assertNull(op.getProgress());

        assertTrue(op.resume());
        // Resuming lets the worker use the two waiting permits and complete both steps.
        assertEquals(OperationState.COMPLETED, awaitDone());
        assertEquals(Integer.valueOf(2), op.getProgress());
        // Once completed, the operation accepts neither resume nor cancel.
        assertFalse(op.resume());
        assertFalse(op.cancel());
        Thread.sleep(100);
        // No second work-done arrives within the wait, so completion was signalled exactly once.
        assertTrue(_done.isEmpty());
    }

    @Test
    public void cancelEndsAPausedOperationWithoutAThrowableAndReleasesItsOwner() throws Exception {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = "owned";
        Folio folio = new Folio(descriptor);
        StepOperation op = new StepOperation(false);
        // setOwner makes the operation the folio's current state-changing operation. Cancelling
        // must clear that link, as checked further down.
        op.setOwner(folio);
        assertSame(op, folio.getCurrentStateChangingOperation());
        started(op);
        assertTrue(op.pause());
        // One permit lets the worker reach checkForInterruption while paused.
        op._go.release();
        Thread.sleep(100);

        // Cancel is accepted from the paused state. The operation ends CANCELLED, keeps no
        // throwable and cannot be resumed.
        assertTrue(op.cancel());
        assertEquals(OperationState.CANCELLED, awaitDone());
        assertNull(op.getThrowable());
        assertNull(folio.getCurrentStateChangingOperation());
        assertFalse(op.resume());
    }

    @Test
    public void pausedExceptionLeavesDoWorkAndResumeRunsItAgain() throws Exception {
        StepOperation op = new StepOperation(false);
        op._throwOnPause = true;
        started(op);
        assertTrue(op.pause());
        op._go.release();
        Thread.sleep(200);
        // Leaving doWork because of the pause does not count as done, so nothing is queued.
        assertTrue(_done.isEmpty());

        assertTrue(op.resume());
        // The first run used up the earlier permit, so the second run needs two permits for its
        // steps.
        op._go.release(2);
        assertEquals(OperationState.COMPLETED, awaitDone());
        // Two calls prove that resume restarted doWork instead of continuing the old call.
        assertEquals(2, op._runs.get());
    }

    @Test
    public void onlyAFailureThatIsNotTerminalCanBeResumed() throws Exception {
        StepOperation recoverable = new StepOperation(false);
        recoverable._failFirstRun = new Exception("recoverable");
        started(recoverable);
        // The first run throws, so the operation ends FAILED and keeps that exception as its
        // throwable.
        assertEquals(OperationState.FAILED, awaitDone());
        assertEquals("recoverable", recoverable.getThrowable().getMessage());
        // The failure is not terminal, so resume is accepted. The second run does not throw, and
        // the throwable is cleared once it completes.
        assertTrue(recoverable.resume());
        recoverable._go.release(2);
        assertEquals(OperationState.COMPLETED, awaitDone());
        assertNull(recoverable.getThrowable());

        StepOperation terminal = new StepOperation(true);
        terminal._failFirstRun = new Exception("terminal");
        started(terminal);
        assertEquals(OperationState.FAILED, awaitDone());
        // After a terminal failure, both resume and cancel return false.
        assertFalse(terminal.resume());
        assertFalse(terminal.cancel());
    }
}
