/*
 * Dagger binding for DialogApi, which takes no constructor arguments: get creates it with new and
 * then applies the member injection declared on JsApiService, whose binding attach must have
 * requested first.
 */
package com.syrovia.wtonative.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code members/com.syrovia.wtonative.jsapi.DialogApi}
 */
public final class DialogApi$$InjectAdapter
    extends Binding<DialogApi>
    implements Provider<DialogApi>, MembersInjector<DialogApi> {

  private Binding<JsApiService> supertype;

  public DialogApi$$InjectAdapter() {
    super("com.syrovia.wtonative.jsapi.DialogApi", "members/com.syrovia.wtonative.jsapi.DialogApi", true, DialogApi.class);
  }


  @Override
  public void attach(Linker linker) {
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syrovia.wtonative.jsapi.JsApiService", DialogApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the supertype members binding is a dependency, because the constructor needs nothing
    // from the graph.
    injectMembersBindings.add(supertype);
  }

  @Override
  public DialogApi get() {
    DialogApi result = new DialogApi();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DialogApi object) {
    supertype.injectMembers(object);
  }

}
