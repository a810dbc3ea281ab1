/*
 * Hands out AuthenticationHandler instances from the injected Provider; the handler class has no
 * scope annotation, so an unscoped binding gives each call a fresh handler with its own
 * dependencies.
 */
package com.syrovia.wtonative.auth;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Makes the AuthenticationHandler of each sign-in attempt.
 */
@Singleton
public class AuthenticationHandlerFactory {
    private final Provider<AuthenticationHandler> _handlerProvider;

    @Inject
    public AuthenticationHandlerFactory(Provider<AuthenticationHandler> handlerProvider) {
        _handlerProvider = handlerProvider;
    }

    public AuthenticationHandler createAuthenticationHandler() {
        return _handlerProvider.get();
    }
}
