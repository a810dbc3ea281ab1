/*
 * Dagger binding for DeviceApi. attach looks up bindings for DeviceUtils, NetworkUtils and
 * PurchasingServiceFactory plus the members binding of JsApiService. getDependencies hands the
 * three constructor bindings and the supertype binding to the graph, and get constructs the object
 * and then injects the superclass members. attach has to run first, since every binding field is
 * null until then.
 */
package com.syrovia.wtonative.jsapi;

import com.syrovia.wtonative.purchasing.PurchasingServiceFactory;
import com.syrovia.wtonative.utils.DeviceUtils;
import com.syrovia.wtonative.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code members/com.syrovia.wtonative.jsapi.DeviceApi}
 */
public final class DeviceApi$$InjectAdapter
    extends Binding<DeviceApi>
    implements Provider<DeviceApi>, MembersInjector<DeviceApi> {

  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    super("com.syrovia.wtonative.jsapi.DeviceApi", "members/com.syrovia.wtonative.jsapi.DeviceApi", true, DeviceApi.class);
  }


  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syrovia.wtonative.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syrovia.wtonative.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.syrovia.wtonative.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // Requested by its members key, so only the field injection declared on JsApiService is linked
    // here, not a way to construct it.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/com.syrovia.wtonative.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // Argument order must match the DeviceApi constructor: device utils, network utils, then the
    // purchasing factory.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
