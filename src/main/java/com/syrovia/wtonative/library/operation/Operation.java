package com.syrovia.wtonative.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.library.operation.exceptions.OperationException;
import com.syrovia.wtonative.model.ContentImpl;
import com.syrovia.wtonative.persistence.PostConstruct;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.ModificationKey;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A unit of background work with a state, a progress of type T and signals for progress and
 * completion.
 * <p>
 * Rules: {@link #start(Executor)} runs {@link #doWork()} once on the executor; a second start
 * throws {@link DoubleStartException}. {@link #pause()}, {@link #suspend()}, {@link #resume()} and
 * {@link #cancel()} return true when they changed the state; pause and suspend need
 * {@code _isPausable}, cancel needs {@code _isCancelable}. doWork reaches them through
 * {@link #checkForInterruption(boolean)}: on a cancel every form throws, on a pause the
 * {@code false} form waits for a resume and the {@code true} form throws {@link PausedException}.
 * When doWork ends the state becomes COMPLETED, FAILED (with {@link #getThrowable()}) or stays
 * CANCELLED, {@link #triggerCompletion(boolean)} runs, and then the work-done signal is
 * dispatched once. A resume after a failure that is not terminal, or after a PausedException left
 * doWork, runs doWork again on the same executor. The failure of an operation that cannot be
 * paused is always terminal.
 * <p>
 * While it has an owner (a Folio, Section, Article or the LibraryModel), the operation is its
 * owner's current state-changing operation until it finishes.
 */
public abstract class Operation<T> implements PostConstruct {

    /** Column names of the persisted fields. */
    public static final String ID = "id";
    public static final String STATE = "state";

    /** Thrown by {@link #checkForInterruption(boolean)} with {@code true} while paused. */
    public static class PausedException extends InterruptedException {
        private static final long serialVersionUID = 1L;

        public PausedException() {
            super("The operation is paused");
        }
    }

    /** Thrown by {@link #start(Executor)} on an operation that was already started. */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

    @DatabaseField(columnName = ID, id = true)
    private String _id = UUID.randomUUID().toString();

    @DatabaseField(columnName = STATE)
    private volatile OperationState _state = OperationState.INITIALIZED;

    /** The key this operation changes its owned model objects with. */
    protected ModificationKey _key = new ModificationKey();

    /** Set by start, or by a resume that runs a restored operation. */
    protected AtomicBoolean _started = new AtomicBoolean(false);

    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();
    protected boolean _isFailureTerminal = false;

    protected boolean _isCancelable = false;
    protected boolean _isPausable = false;
    protected boolean _isDeterminate = false;

    /** Whether the OperationManager lists this operation while it runs. */
    private final boolean _isManaged;

    /** Guards the state and the running flag; waiting interruption checks sleep on it. */
    private final Object _stateLock = new Object();
    private boolean _running = false;
    private Executor _executor;
    private T _progress;
    private volatile Throwable _throwable;
    private volatile ContentImpl _owner;

    private final SignalFactory.SignalImpl<Operation<T>> _workDoneSignal = new SignalFactory.SignalImpl<Operation<T>>();
    private final SignalFactory.SignalImpl<Operation<T>> _progressSignal = new SignalFactory.SignalImpl<Operation<T>>();
    private final SignalFactory.SignalImpl<Operation<T>> _removedSignal = new SignalFactory.SignalImpl<Operation<T>>();

    /**
     * @param isManaged true to list this operation in the OperationManager while it runs
     */
    protected Operation(boolean isManaged) {
        _isManaged = isManaged;
    }

    @Override
    public void postConstruct() {
    }

    /**
     * The work itself. It runs on the executor given to start, and again after a resume that
     * follows a failure that is not terminal.
     */
    protected abstract void doWork() throws Throwable;

    ////////////////////////////////////////////////////////////////
    //                        Lifecycle                           //
    ////////////////////////////////////////////////////////////////

    /**
     * Runs doWork on the executor. An operation cancelled before it starts completes at once.
     */
    public void start(Executor executor) throws DoubleStartException {
        if (!_started.compareAndSet(false, true)) {
            throw new DoubleStartException("Operation " + getId() + " was already started");
        }
        _executor = executor;
        synchronized (_stateLock) {
            if (_state != OperationState.CANCELLED) {
                _state = OperationState.ACTIVE;
            }
            _running = true;
        }
        launch();
    }

    /**
     * @return true if the operation was cancelled by this call
     */
    public boolean cancel() {
        boolean finishNow;
        synchronized (_stateLock) {
            if (!_isCancelable || isFinished()) {
                return false;
            }
            // A running doWork sees the cancel at its next interruption check and then finishes.
            // One that is not running (ended with a failure, left on a pause, or restored from the
            // database and not started) finishes here.
            finishNow = !_running && (_started.get() || _state != OperationState.INITIALIZED);
            _state = OperationState.CANCELLED;
            _stateLock.notifyAll();
        }
        if (finishNow) {
            finish(null);
        }
        return true;
    }

    /**
     * @return true if an active operation was paused by this call
     */
    public boolean pause() {
        return changeActiveState(OperationState.PAUSED);
    }

    /**
     * Like pause, for a stop the user did not ask for (for example another download taking over).
     * @return true if an active operation was suspended by this call
     */
    public boolean suspend() {
        return changeActiveState(OperationState.SUSPENDED);
    }

    private boolean changeActiveState(OperationState state) {
        synchronized (_stateLock) {
            if (!_isPausable || _state != OperationState.ACTIVE) {
                return false;
            }
            _state = state;
            _stateLock.notifyAll();
            return true;
        }
    }

    /**
     * Resumes a paused or suspended operation, one whose doWork ended with a failure that is not
     * terminal, or one restored from the database that is not running. If doWork is not running,
     * it runs again on the executor.
     * @return true if the operation became active by this call
     */
    public boolean resume() {
        synchronized (_stateLock) {
            boolean paused = _state == OperationState.PAUSED || _state == OperationState.SUSPENDED;
            boolean resumable = paused || (!_running && (_state == OperationState.INITIALIZED
                    || _state == OperationState.ACTIVE
                    || (_state == OperationState.FAILED && !isFailureTerminal())));
            if (!resumable) {
                return false;
            }
            _state = OperationState.ACTIVE;
            _stateLock.notifyAll();
            if (_running) {
                return true;
            }
            _throwable = null;
            _running = true;
        }
        _started.set(true);
        launch();
        return true;
    }

    /**
     * Checks for a cancel or a pause. On a cancel it throws InterruptedException. On a pause it
     * throws {@link PausedException} if throwOnPause is true, and otherwise waits until the
     * operation is resumed or cancelled.
     */
    protected void checkForInterruption(boolean throwOnPause) throws InterruptedException {
        synchronized (_stateLock) {
            while (true) {
                if (_state == OperationState.CANCELLED) {
                    throw new InterruptedException("The operation was cancelled");
                }
                if (_state != OperationState.PAUSED && _state != OperationState.SUSPENDED) {
                    return;
                }
                if (throwOnPause) {
                    throw new PausedException();
                }
                _stateLock.wait();
            }
        }
    }

    /**
     * Waits while paused, and throws on a cancel.
     */
    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    /**
     * Runs doWork on the executor; a cancel before the start skips it.
     */
    private void launch() {
        if (_executor == null) {
            // A restored operation that was never started uses the app's background executor.
            _executor = MainApplication.getApplication().getApplicationGraph().get(BackgroundExecutor.class);
        }
        if (_isManaged) {
            OperationManager manager = getOperationManager();
            if (manager != null) {
                manager.add(this);
            }
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Throwable thrown = null;
                try {
                    if (getState() != OperationState.CANCELLED) {
                        doWork();
                    }
                } catch (Throwable t) {
                    thrown = t;
                }
                synchronized (_stateLock) {
                    // A pause that left doWork keeps the state; a resume runs doWork again.
                    if (thrown instanceof PausedException
                            && (_state == OperationState.PAUSED || _state == OperationState.SUSPENDED)) {
                        _running = false;
                        return;
                    }
                }
                finish(thrown);
            }
        });
    }

    /**
     * Sets the final state of this run, completes it and dispatches the work-done signal.
     */
    private void finish(Throwable thrown) {
        synchronized (_stateLock) {
            _running = false;
            if (_state == OperationState.CANCELLED) {
                // The interruption that ends a cancelled run is not a failure.
                _throwable = null;
            } else {
                if (thrown != null) {
                    _throwable = thrown;
                    _state = OperationState.FAILED;
                    if (!_isPausable) {
                        // Nothing resumes an operation that cannot pause, so its failure ends it.
                        synchronized (_isFailureTerminalLock) {
                            _isFailureTerminal = true;
                        }
                    }
                } else if (_state != OperationState.FAILED) {
                    _state = OperationState.COMPLETED;
                }
            }
        }
        if (_throwable != null) {
            DpsLog.e(DpsLogCategory.OPERATIONS, _throwable, "Operation %s failed", this);
        }
        try {
            triggerCompletion(false);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
        }
        _workDoneSignal.dispatch(this);
    }

    /**
     * Ends a run. A cancelled operation, or one that failed terminally, is cleaned up. Unless the
     * operation failed with a failure that is not terminal (so it can be resumed), or
     * ignorePermfail is true, it leaves its owner and the OperationManager, and its removed signal
     * is dispatched.
     */
    protected void triggerCompletion(boolean ignorePermfail) throws OperationException {
        OperationState state = getState();
        boolean ended = ignorePermfail || state != OperationState.FAILED || isFailureTerminal();
        if (state == OperationState.CANCELLED || (state == OperationState.FAILED && ended)) {
            cleanUp();
        }
        if (ended) {
            releaseOwner();
            OperationManager manager = getOperationManager();
            if (manager != null) {
                manager.remove(this);
            }
            _removedSignal.dispatch(this);
        }
    }

    /**
     * Undoes what a cancelled or failed operation left behind. Nothing by default.
     */
    protected void cleanUp() {
    }

    private static OperationManager getOperationManager() {
        MainApplication app = MainApplication.getApplication();
        if (app == null || app.getApplicationGraph() == null) {
            return null;
        }
        return app.getApplicationGraph().get(OperationManager.class);
    }

    ////////////////////////////////////////////////////////////////
    //                        Owner                               //
    ////////////////////////////////////////////////////////////////

    /**
     * Makes this operation the owner's current state-changing operation, which lets it change the
     * owner with {@link #_key}.
     */
    protected void setOwner(ContentImpl owner) {
        _owner = owner;
        owner.setCurrentStateChangingOperation(this, _key);
    }

    public Object getOwner() {
        return _owner;
    }

    private void releaseOwner() {
        ContentImpl owner = _owner;
        if (owner != null && owner.getCurrentStateChangingOperation() == this) {
            owner.setCurrentStateChangingOperation(null, null);
        }
    }

    ////////////////////////////////////////////////////////////////
    //                        State and progress                  //
    ////////////////////////////////////////////////////////////////

    public String getId() {
        return _id;
    }

    public OperationState getState() {
        return _state;
    }

    protected void setState(OperationState state) {
        synchronized (_stateLock) {
            _state = state;
            _stateLock.notifyAll();
        }
    }

    /** Whether the operation is ACTIVE and its doWork is running. */
    public boolean isActive() {
        synchronized (_stateLock) {
            return _state == OperationState.ACTIVE && _running;
        }
    }

    public boolean isFailureTerminal() {
        synchronized (_isFailureTerminalLock) {
            return _isFailureTerminal;
        }
    }

    /** Must hold _stateLock. */
    private boolean isFinished() {
        return _state == OperationState.COMPLETED || _state == OperationState.CANCELLED
                || (_state == OperationState.FAILED && isFailureTerminal());
    }

    public Throwable getThrowable() {
        return _throwable;
    }

    public T getProgress() {
        return _progress;
    }

    /** Sets the progress without telling anyone. */
    protected void setProgress(T progress) {
        _progress = progress;
    }

    /** Sets the progress and dispatches the progress signal. */
    protected void updateProgress(T progress) {
        _progress = progress;
        _progressSignal.dispatch(this);
    }

    /** Dispatched with this operation each time a run of doWork ends. */
    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    /** Dispatched when the operation has ended for good and left the OperationManager. */
    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + _id + ", " + _state + "]";
    }
}
