package com.syrovia.wtonative.library.operation;

import static com.syrovia.wtonative.library.operation.OperationTestSupport.graph;
import static com.syrovia.wtonative.library.operation.OperationTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.entitlement.exceptions.EntitlementException;
import com.syrovia.wtonative.signal.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServer _server;
    private final List<Boolean> _changes = new ArrayList<Boolean>();
    private AuthenticationProvider _provider;

    @Before
    public void setUp() throws Exception {
        _server = OperationTestSupport.startStubServer();
        // The provider the app's graph binds, as the operations get it.
        _provider = graph().get(OperationFactory.class).createSignIn("", "")._authenticationProvider;
        _provider.getAuthenticationChangedSignal().add(new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean authenticated) {
                _changes.add(authenticated);
            }
        });
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void acceptedCredentialsSignTheUserInAndSignOutSignsOut() throws Exception {
        // With an account id set, the entitlement service is the provider.
        assertSame(graph().get(EntitlementService.class), _provider);
        SignIn signIn = run(graph().get(OperationFactory.class).createSignIn("reader", "sample-reader"));

        assertNull(signIn.getThrowable());
        assertTrue(_provider.isAuthenticated());
        assertEquals("reader", graph().get(EntitlementService.class).getUserName());

        run(graph().get(OperationFactory.class).createSignOut());
        assertFalse(_provider.isAuthenticated());
        assertEquals(Arrays.asList(true, false), _changes);
    }

    @Test
    public void refusedCredentialsFailTheSignIn() throws Exception {
        SignIn signIn = run(graph().get(OperationFactory.class).createSignIn("reader", "wrong"));

        assertTrue(signIn.getThrowable() instanceof EntitlementException);
        assertFalse(_provider.isAuthenticated());
        assertTrue(_changes.isEmpty());
    }
}
