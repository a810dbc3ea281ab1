/*
 * Supplies InstantDownloadUtils instances to the dependency graph and fills their five injected
 * fields. attach looks up a binding for each field type, getDependencies reports those bindings,
 * and get or injectMembers then pulls a value from each one. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package com.syrovia.wtonative.instantviewing;

import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InstantDownloadUtils$$InjectAdapter extends Binding<InstantDownloadUtils> implements Provider<InstantDownloadUtils>, MembersInjector<InstantDownloadUtils> {
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<SignalFactory> _signalFactory;

  public InstantDownloadUtils$$InjectAdapter() {
    // The first key is used to provide the type and the second to inject members into an existing
    // instance. The third argument, false, means there is no single shared instance, so each get()
    // builds a new one.
    super("com.syrovia.wtonative.instantviewing.InstantDownloadUtils", "members/com.syrovia.wtonative.instantviewing.InstantDownloadUtils", false, InstantDownloadUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is made on behalf of InstantDownloadUtils.class, and the returned binding is
    // kept so injectMembers can ask it for a value later.
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syrovia.wtonative.instantviewing.InstantViewingUtils", InstantDownloadUtils.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.syrovia.wtonative.utils.factories.StreamFactory", InstantDownloadUtils.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.syrovia.wtonative.utils.FileUtils", InstantDownloadUtils.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syrovia.wtonative.foliomodel.parser.FolioXmlReader", InstantDownloadUtils.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syrovia.wtonative.signal.SignalFactory", InstantDownloadUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five bindings go into the members-injection set and none into getBindings, because the
    // class is built with its no-argument constructor and only its fields are injected.
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public InstantDownloadUtils get() {
    InstantDownloadUtils result = new InstantDownloadUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(InstantDownloadUtils object) {
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._signalFactory = _signalFactory.get();
  }
}
