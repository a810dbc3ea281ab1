package com.syrovia.wtonative.library.operation;

import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.entitlement.exceptions.EntitlementException;

import javax.inject.Inject;

/**
 * Signs the user in with the AuthenticationProvider, off the UI thread. Refused credentials end
 * the operation with an EntitlementException; an unreachable service with its IOException.
 */
public class SignIn extends Operation<Void> {

    @Inject
    AuthenticationProvider _authenticationProvider;

    private final String _userName;
    private final String _password;

    protected SignIn(String userName, String password) {
        super(true);
        _userName = userName;
        _password = password;
    }

    @Override
    protected void doWork() throws Throwable {
        if (!_authenticationProvider.signIn(_userName, _password)) {
            throw new EntitlementException("The user name or password was not accepted");
        }
    }
}
