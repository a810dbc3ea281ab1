package com.syrovia.wtonative.auth;

import com.syrovia.wtonative.signal.Signal;

import java.io.IOException;

/**
 * Signs the user in and out. ApplicationModule chooses the implementation: the
 * DistributionService in content-viewer mode, the EntitlementService otherwise.
 */
public interface AuthenticationProvider {

    /**
     * Sends the credentials to the sign-in service. On success the user is authenticated and the
     * authentication-changed signal is dispatched with true.
     *
     * @return false if the service refused the credentials
     * @throws IOException if the service could not be reached or answered with an error
     */
    boolean signIn(String userName, String password) throws IOException;

    boolean isAuthenticated();

    /**
     * Forgets the signed-in user; the authentication-changed signal is dispatched with false if a
     * user was signed in.
     */
    void logout();

    /** Dispatched with the new {@link #isAuthenticated()} value on each sign-in and sign-out. */
    Signal<Boolean> getAuthenticationChangedSignal();
}
