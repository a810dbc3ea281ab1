/*
 * Dagger members injector for JsApiMediator, which has no injectable constructor, so this binding
 * only fills fields and cannot provide instances. attach requests bindings for the five JS API
 * services and ThreadUtils, and injectMembers writes each one into the mediator's package-visible
 * fields. JsApiMediator reads those fields right after injection, in its own constructor, to build
 * its name-to-service map.
 */
package com.syrovia.wtonative.jsapi;

import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.syrovia.wtonative.jsapi.JsApiMediator}
 */
public final class JsApiMediator$$InjectAdapter
    extends Binding<JsApiMediator>
    implements MembersInjector<JsApiMediator> {

  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // A null provide key and a false singleton flag mean this binding is reachable only by its
    // members key.
    super(null, "members/com.syrovia.wtonative.jsapi.JsApiMediator", false, JsApiMediator.class);
  }


  @Override
  public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("com.syrovia.wtonative.jsapi.AuthenticationApi", JsApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("com.syrovia.wtonative.jsapi.LibraryApi", JsApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.syrovia.wtonative.jsapi.TransactionApi", JsApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.syrovia.wtonative.jsapi.DialogApi", JsApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.syrovia.wtonative.jsapi.DeviceApi", JsApiMediator.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six bindings are listed as members dependencies, since they feed field injection rather
    // than a constructor.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JsApiMediator object) {
    // attach must have run before this, or each binding field is still null.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._threadUtils = _threadUtils.get();
  }

}
