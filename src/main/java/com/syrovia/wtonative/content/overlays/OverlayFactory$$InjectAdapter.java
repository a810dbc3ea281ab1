/*
 * Supplies OverlayFactory instances to a Dagger 1 object graph and fills the fourteen @Inject
 * fields of an OverlayFactory. attach looks up one binding per field from the Linker, keyed by the
 * field type's fully qualified name. getDependencies reports all of them as members-injection
 * dependencies. get and injectMembers then read a value from each binding and store it in the
 * matching field. attach has to run before get or injectMembers, because both dereference the
 * binding fields that attach sets.
 */
package com.syrovia.wtonative.content.overlays;

import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.folioview.controller.FolioViewUtils;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.pdf.PdfManager;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.BitmapUtils;
import com.syrovia.wtonative.utils.MediaUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from the annotated fields and methods in {@code com.syrovia.wtonative.content.overlays.OverlayFactory}.
 * Note that this implements {@link javax.inject.Provider} as a convenience; dependencies
 * are always directly on the fields and methods.
 */
public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory>
    implements Provider<OverlayFactory>, MembersInjector<OverlayFactory> {
  /**
   * One binding per injected field of OverlayFactory, under the same name; each stays null until
   * attach fills it.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<PdfManager> _pdfManager;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<OverlayBindingActionService> _bindingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;

  public OverlayFactory$$InjectAdapter() {
    super("com.syrovia.wtonative.content.overlays.OverlayFactory", "members/com.syrovia.wtonative.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a type's fully qualified name, so the graph needs a binding for each of these
    // fourteen types. OverlayFactory.class is passed so a lookup problem can be reported against
    // it. The unchecked casts hold only as long as each key names the type of the field it is
    // stored in.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.syrovia.wtonative.content.RendererFactory", OverlayFactory.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.syrovia.wtonative.folioview.controller.FolioViewUtils", OverlayFactory.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syrovia.wtonative.image.BitmapFactory", OverlayFactory.class);
    _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.syrovia.wtonative.pdf.PdfManager", OverlayFactory.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syrovia.wtonative.folioview.model.FolioViewModel", OverlayFactory.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.ThreadUtils", OverlayFactory.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.syrovia.wtonative.signal.SignalFactory", OverlayFactory.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.syrovia.wtonative.utils.ActivityLifecycleService", OverlayFactory.class);
    _bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService", OverlayFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.syrovia.wtonative.utils.BitmapUtils", OverlayFactory.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.BackgroundExecutor", OverlayFactory.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.syrovia.wtonative.content.MediaPlaybackManager", OverlayFactory.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.syrovia.wtonative.utils.MediaUtils", OverlayFactory.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("com.syrovia.wtonative.instantviewing.InstantViewingUtils", OverlayFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into injectMembersBindings and none goes into getBindings. OverlayFactory
    // is built with its no-argument constructor and takes all of its dependencies through fields.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_pdfManager);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_bindingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
    injectMembersBindings.add(_instantViewingUtils);
  }

  @Override
  public OverlayFactory get() {
    // The no-argument construction leaves every injected field null until injectMembers runs.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayFactory object) {
    // Writes straight into OverlayFactory's package-private fields, which is possible because this
    // class sits in the same package. Each get() asks the linked binding for its value, so the
    // field order here is also the order in which the dependencies are fetched.
    object._rendererFactory = _rendererFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._pdfManager = _pdfManager.get();
    object._folioViewModel = _folioViewModel.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._bindingService = _bindingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
  }
}
