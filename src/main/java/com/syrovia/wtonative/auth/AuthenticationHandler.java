/*
 * Starts one sign-in for each signIn call and turns its outcome into one of three listener calls
 * on the UI thread. Each call asks the OperationFactory for a SignIn operation, attaches a
 * one-shot handler to its work-done signal, then starts it on the BackgroundExecutor. The handler
 * reads the operation's throwable on the thread that dispatches the signal, then posts the choice
 * of callback through ThreadUtils. No state is kept between calls.
 */
package com.syrovia.wtonative.auth;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.entitlement.exceptions.EntitlementException;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.library.operation.SignIn;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * Runs one sign-in, a SignIn operation that asks the AuthenticationProvider, and reports its
 * outcome on the UI thread.
 */
public class AuthenticationHandler {

    public interface Listener {
        void onSignedIn();

        /** The service refused the user name and password. */
        void onRefused();

        /** The service could not be reached or failed. */
        void onError(Throwable throwable);
    }

    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;

    @Inject
    AuthenticationHandler(OperationFactory operationFactory, BackgroundExecutor executor, ThreadUtils threadUtils) {
        _operationFactory = operationFactory;
        _executor = executor;
        _threadUtils = threadUtils;
    }

    public void signIn(String userName, String password, final Listener listener) {
        SignIn signIn = _operationFactory.createSignIn(userName, password);
        // The handler is attached before start, so it is already in place however quickly the
        // operation finishes; addOnce drops it after the first dispatch.
        signIn.getWorkDoneSignal().addOnce(new Signal.Handler<Operation<Void>>() {
            @Override
            public void onDispatch(Operation<Void> operation) {
                // Read here and captured as final, so the UI runnable needs no reference to the
                // operation.
                final Throwable throwable = operation.getThrowable();
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (throwable == null) {
                            listener.onSignedIn();
                        } else if (throwable instanceof EntitlementException) {
                            listener.onRefused();
                        } else {
                            listener.onError(throwable);
                        }
                    }
                });
            }
        });
        try {
            signIn.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.AUTHENTICATION, e);
        }
    }
}
