/*
 * Dagger binding for AuthenticationApi. attach looks up the AuthenticationProvider binding and the
 * members binding of JsApiService, and getDependencies reports both to the graph. get builds the
 * object through its constructor and then runs the superclass member injection. attach must run
 * before get or injectMembers, because both binding fields start out null.
 */
package com.syrovia.wtonative.jsapi;

import com.syrovia.wtonative.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code members/com.syrovia.wtonative.jsapi.AuthenticationApi}
 */
public final class AuthenticationApi$$InjectAdapter
    extends Binding<AuthenticationApi>
    implements Provider<AuthenticationApi>, MembersInjector<AuthenticationApi> {

  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // The first key lets the class be provided and the second lets its fields be injected; true
    // marks the binding as a singleton, matching @Singleton on AuthenticationApi.
    super("com.syrovia.wtonative.jsapi.AuthenticationApi", "members/com.syrovia.wtonative.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }


  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.syrovia.wtonative.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syrovia.wtonative.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
