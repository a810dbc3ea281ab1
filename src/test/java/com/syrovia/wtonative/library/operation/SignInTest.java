/*
 * Runs sign-in, library update and sign-out operations against the local sample server and checks
 * the shared authentication provider along the way. The provider comes from a sign-in that is
 * created but never run, and its authentication-changed signal is recorded in a list. A refused
 * sign-in must leave the provider unauthenticated and signal nothing. The list therefore ends as
 * exactly true then false: one change for the accepted sign-in and one for the sign-out.
 */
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
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.model.Folio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void onlyAcceptedCredentialsSignInAndEachChangeIsSignalled() throws Exception {
        StubServer server = OperationTestSupport.startStubServer();
        OperationFactory factory = graph().get(OperationFactory.class);
        // Empty credentials are fine here because this sign-in is never run; only its provider
        // field is read.
        AuthenticationProvider provider = factory.createSignIn("", "")._authenticationProvider;
        // With an account id set, the entitlement service is the provider.
        assertSame(graph().get(EntitlementService.class), provider);
        final List<Boolean> changes = new ArrayList<Boolean>();
        provider.getAuthenticationChangedSignal().add(changes::add);

        // A wrong password makes the operation end with an EntitlementException as its throwable.
        SignIn refused = run(factory.createSignIn("reader", "wrong"));
        assertTrue(refused.getThrowable() instanceof EntitlementException);
        assertFalse(provider.isAuthenticated());

        SignIn accepted = run(factory.createSignIn("reader", "sample-reader"));
        assertNull(accepted.getThrowable());
        assertTrue(provider.isAuthenticated());
        // After an accepted sign-in, the entitlement service reports the signed-in user name.
        assertEquals("reader", graph().get(EntitlementService.class).getUserName());

        // An update run after sign-in stamps the signed-in user as subscriber id on "summer".
        run(factory.createLibraryUpdate());
        Folio summer = graph().get(LibraryModel.class).getFolios().get("summer");
        assertEquals("reader", summer.getSubscriberId());

        run(factory.createSignOut());
        // The sign-out has already finished, so the server can stop before the state checks.
        server.stop();
        assertFalse(provider.isAuthenticated());
        // online, the signed-out user's entitlement leaves the folio
        assertEquals("", summer.getSubscriberId());
        assertEquals(Arrays.asList(true, false), changes);
    }
}
