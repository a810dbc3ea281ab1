/*
 * Connects ApplicationModule to Dagger's runtime. It declares the module's members-injection entry
 * points and its static-injection classes. It also registers one Binding per provider method under
 * the string key of the type that method returns. Each nested adapter holds the module instance
 * and answers get() by calling the matching provider method. The two adapters with parameters
 * first ask the Linker in attach() for the bindings they consume. They then report those bindings
 * through getDependencies(), so graph validation can see the edge before any get() call resolves
 * them.
 */
package com.syrovia.wtonative;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.reader.ARApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.folioview.controller.FolioViewUtils;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.library.operation.BaseFolioDownload;
import com.syrovia.wtonative.library.operation.BaseSectionDownload;
import com.syrovia.wtonative.library.operation.DownloadManager;
import com.syrovia.wtonative.library.operation.FolioArchive;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.OtherFolioPart;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.model.Subscription;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.signal.collection.SignalingArrayList;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

/**
 * Module adapter that plugs {@link ApplicationModule} into the internal workings of Dagger:
 * it lists the injectable and statically injected types and registers a binding for each
 * provider method. Most methods are @Overridden from the {@link ModuleAdapter} base class.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
    /**
     * The "members/" prefix marks these as members-injection keys rather than provision keys. The
     * list matches the injects attribute on ApplicationModule's annotation, in the same order, so
     * a class added there should be added here too.
     */
    private static final String[] INJECTS = new String[] {
        	"members/com.syrovia.wtonative.utils.ActivityLifecycleService",
    		"members/com.syrovia.wtonative.utils.AlertUtils",
    		"members/com.syrovia.wtonative.persistence.ApplicationOpenHelper",
    		"members/com.syrovia.wtonative.model.Article",
    		"members/com.syrovia.wtonative.library.operation.ArticleParse",
    		"members/com.syrovia.wtonative.content.AssetView",
    		"members/com.syrovia.wtonative.auth.AuthenticationHandler",
    		"members/com.syrovia.wtonative.auth.AuthenticationHandlerFactory",
    		"members/com.syrovia.wtonative.auth.AuthProgressDialogFactory",
    		"members/com.syrovia.wtonative.utils.concurrent.BackgroundExecutor",
    		"members/com.syrovia.wtonative.image.BitmapFactory",
    		"members/com.syrovia.wtonative.image.BitmapPool",
    		"members/com.syrovia.wtonative.utils.BitmapUtils",
    		"members/com.syrovia.wtonative.content.overlays.ButtonOverlayView",
    		"members/com.syrovia.wtonative.configuration.SettingsService",
    		"members/com.syrovia.wtonative.utils.ConnectivityBroadcastReceiver",
    		"members/com.syrovia.wtonative.content.ContentFactory",
    		"members/com.syrovia.wtonative.library.CoverGridView",
    		"members/com.syrovia.wtonative.library.CoverView",
    		"members/com.syrovia.wtonative.content.CrossfadeView",
    		"members/com.syrovia.wtonative.jsapi.DeviceApi",
    		"members/com.syrovia.wtonative.utils.DeviceUtils",
    		"members/com.syrovia.wtonative.jsapi.DialogApi",
    		"members/com.syrovia.wtonative.distribution.DistributionService",
    		"members/com.syrovia.wtonative.entitlement.EntitlementService",
    		"members/com.syrovia.wtonative.utils.ExternalIntentHandler",
    		"members/com.syrovia.wtonative.utils.FileUtils",
    		"members/com.syrovia.wtonative.model.Folio",
    		"members/com.syrovia.wtonative.folioview.FolioActivity",
    		"members/com.syrovia.wtonative.library.operation.FolioArchive",
    		"members/com.syrovia.wtonative.utils.FolioDescriptorUtils",
    		"members/com.syrovia.wtonative.library.operation.FolioDownload",
    		"members/com.syrovia.wtonative.library.FolioOpenController",
    		"members/com.syrovia.wtonative.library.operation.FolioParse",
    		"members/com.syrovia.wtonative.library.preview.FolioPreviewProvider",
    		"members/com.syrovia.wtonative.library.preview.FolioPreviewProviderDependencyFactory",
    		"members/com.syrovia.wtonative.library.operation.FolioUpdate",
    		"members/com.syrovia.wtonative.folioview.controller.FolioViewController",
    		"members/com.syrovia.wtonative.folioview.model.FolioViewModel",
    		"members/com.syrovia.wtonative.folioview.controller.FolioViewUtils",
    		"members/com.syrovia.wtonative.foliomodel.parser.FolioXmlReader",
    		"members/com.syrovia.wtonative.HtmlLibraryFragment",
    		"members/com.syrovia.wtonative.net.HttpUrlConnectionFactory",
    		"members/com.syrovia.wtonative.utils.HttpUtils",
    		"members/com.syrovia.wtonative.content.overlays.ImageOverlayView",
    		"members/com.syrovia.wtonative.content.overlays.ImagePanOverlayView",
    		"members/com.syrovia.wtonative.content.overlays.ImageSequenceOverlayView",
    		"members/com.syrovia.wtonative.jsapi.JsApiMediator",
    		"members/com.syrovia.wtonative.LibraryActivity",
    		"members/com.syrovia.wtonative.jsapi.LibraryApi",
    		"members/com.syrovia.wtonative.library.model.LibraryModel",
    		"members/com.syrovia.wtonative.library.operation.LibraryUpdate",
    		"members/com.syrovia.wtonative.library.model.LibraryViewModel",
    		"members/com.syrovia.wtonative.content.MediaPlaybackManager",
    		"members/com.syrovia.wtonative.utils.MediaUtils",
    		"members/com.syrovia.wtonative.content.overlays.MultiStateOverlayView",
    		"members/com.syrovia.wtonative.NativeLibraryFragment",
    		"members/com.syrovia.wtonative.folioview.controller.NavigationController",
    		"members/com.syrovia.wtonative.utils.NetworkUtils",
    		"members/com.syrovia.wtonative.utils.NotificationHelper",
    		"members/com.syrovia.wtonative.library.operation.OperationFactory",
    		"members/com.syrovia.wtonative.library.operation.OperationManager",
    		"members/com.syrovia.wtonative.model.OtherFolioPart",
    		"members/com.syrovia.wtonative.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
    		"members/com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService",
    		"members/com.syrovia.wtonative.analytics.overlays.OverlayTracker",
    		"members/com.syrovia.wtonative.pdf.PdfManager",
    		"members/com.syrovia.wtonative.persistence.PersistenceManager",
    		"members/com.syrovia.wtonative.library.operation.PersistenceUtils",
    		"members/com.syrovia.wtonative.purchasing.PurchasingServiceFactory",
    		"members/com.syrovia.wtonative.content.RendererFactory",
    		"members/com.syrovia.wtonative.utils.RenditionUtils",
    		"members/com.syrovia.wtonative.content.overlays.ScrollableFrameOverlayView",
    		"members/com.syrovia.wtonative.folioview.view.ScrollView2D",
    		"members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder",
    		"members/com.syrovia.wtonative.model.Section",
    		"members/com.syrovia.wtonative.library.operation.SectionDownload",
    		"members/com.syrovia.wtonative.library.operation.SectionUpdate",
    		"members/com.syrovia.wtonative.signal.SignalFactory",
    		"members/com.syrovia.wtonative.library.operation.SignIn",
    		"members/com.syrovia.wtonative.library.operation.SignOut",
    		"members/com.syrovia.wtonative.instantviewing.InstantDownloadUtils",
    		"members/com.syrovia.wtonative.instantviewing.InstantViewingUtils",
    		"members/com.syrovia.wtonative.library.operation.StackDownloadManager",
    		"members/com.syrovia.wtonative.utils.factories.StreamFactory",
    		"members/com.syrovia.wtonative.model.Subscription",
    		"members/com.syrovia.wtonative.jsapi.TransactionApi",
    		"members/com.syrovia.wtonative.utils.concurrent.ThreadUtils",
    		"members/com.syrovia.wtonative.folioview.toc.TocListAdapter",
    		"members/com.syrovia.wtonative.folioview.toc.TocListView",
    		"members/com.syrovia.wtonative.folioview.toc.TocListItemView",
    		"members/com.syrovia.wtonative.analytics.TrackerService",
    		"members/android.support.v4.util.TimeUtils",
    		"members/com.syrovia.wtonative.persistence.UpgradeHelper",
    		"members/com.syrovia.wtonative.content.overlays.VideoOverlayView",
    		"members/com.syrovia.wtonative.folioview.model.VideoOverlayViewModel",
    		"members/com.syrovia.wtonative.folioview.controller.ViewControllerFactory",
    		"members/com.adobe.dps.sdk.ViewerSdkService",
    		"members/com.syrovia.wtonative.content.overlays.web.WebOverlayView",
    		"members/com.syrovia.wtonative.WebViewActivity",
    };
    /**
     * Matches the staticInjections attribute of ApplicationModule. These are classes whose static
     * fields the graph fills in, rather than instances.
     */
    private static final Class<?>[] STATIC_INJECTIONS = new Class[] {
   		BitmapFactory.class,
		FolioViewUtils.class,
		BaseFolioDownload.class,
		BaseSectionDownload.class,
		FolioArchive.class,
		Article.class,
		Folio.class,
		OtherFolioPart.class,
		Section.class,
		SignalingArrayList.class,
		Subscription.class,
		
		ARApp.class
   };
    /**
     * Empty, so this module pulls no other modules into the graph through includes.
     */
    private static final Class<?>[] INCLUDES = new Class<?>[] {};

  public ApplicationModule$$ModuleAdapter() {
    // The arguments are: injectable keys, static-injection classes, overrides=false (these
    // bindings may not replace others with the same key), includes, complete=true (every
    // dependency must be satisfiable inside this module set), and library=true (bindings no entry
    // point uses are not reported as errors).
    super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true /* complete */, true /* library */);
  }

  /**
   * Uses the no-argument constructor, which leaves the module's _app field null. The provider
   * methods that read _app therefore return null or throw on an instance made this way.
   */
  @Override protected ApplicationModule newModule() {
    return new ApplicationModule();
  }

@Override
public void getBindings(Map<String, Binding<?>> map) {
	// Each key is a fully qualified type name string. It must match exactly the key a consumer
	// requests: for example, the Context binding registered two lines below is found again through
	// "android.content.Context" in the ApplicationOpenHelper adapter's attach().
	map.put("android.app.Application", new ProvideApplicationProvidesAdapter( module ));
	map.put("com.syrovia.wtonative.MainApplication", new ProvideMainApplicationProvidesAdapter( module ));
	// Application, MainApplication and Context are registered as three separate keys, but all
	// three provider methods return the same _app object.
	map.put("android.content.Context", new ProvideContextProvidesAdapter( module ));
	// Binding ObjectGraph lets injected classes receive the graph itself and pull further objects
	// from it at run time.
	map.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter( module ));
	map.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter( module ));
	map.put("com.syrovia.wtonative.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter( module ));
	map.put("com.syrovia.wtonative.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter( module ));
	map.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter( module ));
	map.put("com.syrovia.wtonative.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter( module ));
	map.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter( module ));
	
}

  /**
   * A binding for {@link ApplicationModule#provideApplication()}
   */
  public static final class ProvideApplicationProvidesAdapter extends Binding<Application>
      implements Provider<Application> {
    /**
     * The module instance whose provider method this binding calls. It is shared with every other
     * adapter created in getBindings.
     */
    private final ApplicationModule module;

    public ProvideApplicationProvidesAdapter(ApplicationModule module) {
      // The arguments are: provide key, no members key, singleton=false (so the provider method
      // runs on every get()), and the requiredBy label that Dagger shows in error messages.
      super("android.app.Application", null, false, "com.syrovia.wtonative.ApplicationModule.provideApplication()");
      this.module = module;
      // Marks this binding as library, so graph validation does not complain when no entry point
      // consumes it.
      setLibrary(true);
    }

    @Override
    public Application get() {
      // Nothing is cached here; with singleton=false each request calls provideApplication()
      // again, which returns the module's stored _app.
      return module.provideApplication();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideMainApplication()}
   */
  public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication>
      implements Provider<MainApplication> {
    private final ApplicationModule module;

    public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
      // Same shape as the Application adapter but keyed by the concrete MainApplication type, so
      // classes may ask for either type.
      super("com.syrovia.wtonative.MainApplication", null, false, "com.syrovia.wtonative.ApplicationModule.provideMainApplication()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public MainApplication get() {
      return module.provideMainApplication();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideContext()}
   */
  public static final class ProvideContextProvidesAdapter extends Binding<Context>
      implements Provider<Context> {
    private final ApplicationModule module;

    public ProvideContextProvidesAdapter(ApplicationModule module) {
      super("android.content.Context", null, false, "com.syrovia.wtonative.ApplicationModule.provideContext()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      // Requests for Context resolve to the application object, not to an Activity.
      return module.provideContext();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideGraph()}
   */
  public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph>
      implements Provider<ObjectGraph> {
    private final ApplicationModule module;

    public ProvideGraphProvidesAdapter(ApplicationModule module) {
      super("dagger.ObjectGraph", null, false, "com.syrovia.wtonative.ApplicationModule.provideGraph()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public ObjectGraph get() {
      // Returns whatever the application currently reports as its graph; no graph is built here.
      return module.provideGraph();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideResources()}
   */
  public static final class ProvideResourcesProvidesAdapter extends Binding<Resources>
      implements Provider<Resources> {
    private final ApplicationModule module;

    public ProvideResourcesProvidesAdapter(ApplicationModule module) {
      super("android.content.res.Resources", null, false, "com.syrovia.wtonative.ApplicationModule.provideResources()");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Resources get() {
      // Delegates to provideResources(), which reads the resources from the stored application on
      // each request because this binding is not singleton.
      return module.provideResources();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#providesApplicationOpenHelper(Context)}
   */
  public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper>
      implements Provider<ApplicationOpenHelper> {
    private final ApplicationModule module;
    /**
     * Filled in by attach(). It stays null until the Linker has run, so get() and
     * getDependencies() depend on attach() having been called first.
     */
    private Binding<Context> appContext;

    public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
      // singleton=true matches @Singleton on providesApplicationOpenHelper, so Dagger keeps the
      // first helper this binding produces and reuses it for later requests in the graph.
      super("com.syrovia.wtonative.persistence.ApplicationOpenHelper", null, true, "com.syrovia.wtonative.ApplicationModule.providesApplicationOpenHelper()");
      this.module = module;
      setLibrary(true);
    }
    
    @SuppressWarnings("unchecked")
	@Override
   	public void attach(Linker linker) {
    	// Looks up the Context binding by its string key. ApplicationModule.class is passed as the
    	// requester, so a missing binding is reported against this module.
    	appContext = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationModule.class);
    }

    @Override
    public ApplicationOpenHelper get() {
      // Resolves the Context first and passes it to the provider method; with the bindings above
      // this is the application object.
      return module.providesApplicationOpenHelper(appContext.get());
    }
    
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Declares Context as a provision dependency so validation and singleton handling see the
        // edge. Nothing is added to injectMembersBindings because the helper's members are
        // injected inside the provider method.
        getBindings.add(appContext);
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideDownloadManager()}
   */
  public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager>
      implements Provider<DownloadManager> {
    private final ApplicationModule module;

    public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
      // singleton=true, matching the @Singleton provider, so all injections share one download
      // manager.
      super("com.syrovia.wtonative.library.operation.DownloadManager", null, true, "com.syrovia.wtonative.ApplicationModule.provideDownloadManager()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override
    public DownloadManager get() {
      return module.provideDownloadManager();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideConnectivityManager()}
   */
  public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager>
      implements Provider<ConnectivityManager> {
    private final ApplicationModule module;

    public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
      // Also singleton; the provider method takes no parameters, so no attach() or
      // getDependencies() override is needed.
      super("android.net.ConnectivityManager", null, true, "com.syrovia.wtonative.ApplicationModule.provideConnectivityManager()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override
    public ConnectivityManager get() {
      return module.provideConnectivityManager();
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideAuthenticationProvider(SettingsService)}
   */
  public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider>
      implements Provider<AuthenticationProvider> {
    /**
     * The SettingsService binding obtained in attach(); get() depends on it being linked first.
     */
    private Binding<SettingsService> settingsService;
    private final ApplicationModule module;

    public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
      super("com.syrovia.wtonative.auth.AuthenticationProvider", null, true, "com.syrovia.wtonative.ApplicationModule.provideAuthenticationProvider()");
      this.module = module;
      setLibrary(true);
    }
    
    @SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
    	// Requests SettingsService by key. No provider method in this module returns
    	// SettingsService, so the key must be satisfied through that class's own injectable
    	// constructor or another module in the graph.
    	settingsService = (Binding<SettingsService>) linker.requestBinding("com.syrovia.wtonative.configuration.SettingsService", ApplicationModule.class);
	}
    
    @Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    	// Only SettingsService is declared as a dependency. The DistributionService or
    	// EntitlementService that the provider method returns is fetched from the application
    	// graph when the method runs, not through this binding.
    	getBindings.add(settingsService);
	}
    
    @Override
    public AuthenticationProvider get() {
      // Under singleton=true this runs once per graph. The service chosen from the first
      // SettingsService value is the one every later request receives.
      return module.provideAuthenticationProvider(settingsService.get());
    }
  }
  
  /**
   * A binding for {@link ApplicationModule#provideImageLoader()}
   */
  public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader>
      implements Provider<ImageLoader> {
    private final ApplicationModule module;

    public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
      // singleton=true, so the ImageLoader setup in provideImageLoader() runs at most once per
      // graph through this binding.
      super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.syrovia.wtonative.ApplicationModule.provideImageLoader()");
      this.module = module;
      setLibrary(true);
    }
    
    @Override
    public ImageLoader get() {
      return module.provideImageLoader();
    }
  }
}
