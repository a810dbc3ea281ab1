/*
 * Lets the Dagger object graph build SettingsService through its injectable constructor. The
 * linker first calls attach, which resolves a binding for each of the four constructor
 * dependencies. getDependencies then reports those bindings so the graph can check and order them.
 * get works only after attach, because it reads each stored binding to construct a new
 * SettingsService.
 */
package com.syrovia.wtonative.configuration;

import com.syrovia.wtonative.utils.NetworkUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger generated glue code allowing Dagger to inject
 * instances of SettingsService requested elsewhere in the object graph.
 */
public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // Registers under the class key for provision and the members/ key for member injection. The
    // true flag marks the binding as a singleton, matching the @Singleton on SettingsService.
    super("com.syrovia.wtonative.configuration.SettingsService", "members/com.syrovia.wtonative.configuration.SettingsService", true, SettingsService.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    configService = (Binding<ConfigService>) linker.requestBinding("com.syrovia.wtonative.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>) linker.requestBinding("com.syrovia.wtonative.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.syrovia.wtonative.utils.NetworkUtils", SettingsService.class);
  }

  /**
   * Only getBindings is filled, since all four dependencies come in through the constructor and no
   * field injection is done here.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override public SettingsService get() {
    return new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
  }

}
