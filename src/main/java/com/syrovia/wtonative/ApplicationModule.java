/*
 * Provides application-wide objects to the Dagger object graph and declares which classes it may
 * inject. The MainApplication given at construction is exposed as Application, MainApplication and
 * Context, alongside the application graph and Resources. Five singletons are built on demand: an
 * ORM database helper, a download manager, the connectivity service, an authentication provider
 * and a configured image loader. Several providers call back into _app.getApplicationGraph() to
 * inject or look up further objects. They can therefore only run once the application has that
 * graph available.
 */
package com.syrovia.wtonative;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.support.v4.util.TimeUtils;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.syrovia.wtonative.analytics.TrackerService;
import com.syrovia.wtonative.analytics.overlays.OverlayTracker;
import com.syrovia.wtonative.auth.AuthProgressDialogFactory;
import com.syrovia.wtonative.auth.AuthenticationHandler;
import com.syrovia.wtonative.auth.AuthenticationHandlerFactory;
import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.content.AssetView;
import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.content.CrossfadeView;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.content.overlays.ButtonOverlayView;
import com.syrovia.wtonative.content.overlays.ImageOverlayView;
import com.syrovia.wtonative.content.overlays.ImagePanOverlayView;
import com.syrovia.wtonative.content.overlays.ImageSequenceOverlayView;
import com.syrovia.wtonative.content.overlays.MultiStateOverlayView;
import com.syrovia.wtonative.content.overlays.ScrollableFrameOverlayView;
import com.syrovia.wtonative.content.overlays.VideoOverlayView;
import com.syrovia.wtonative.content.overlays.binding.OverlayActionTasks;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.content.overlays.web.WebOverlayView;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.entitlement.EntitlementService;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.folioview.FolioActivity;
import com.syrovia.wtonative.folioview.controller.FolioViewController;
import com.syrovia.wtonative.folioview.controller.FolioViewUtils;
import com.syrovia.wtonative.folioview.controller.NavigationController;
import com.syrovia.wtonative.folioview.controller.ViewControllerFactory;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.folioview.model.VideoOverlayViewModel;
import com.syrovia.wtonative.folioview.toc.TocListAdapter;
import com.syrovia.wtonative.folioview.toc.TocListItemView;
import com.syrovia.wtonative.folioview.toc.TocListView;
import com.syrovia.wtonative.folioview.view.ScrollView2D;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.BitmapPool;
import com.syrovia.wtonative.instantviewing.InstantDownloadUtils;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.jsapi.DeviceApi;
import com.syrovia.wtonative.jsapi.DialogApi;
import com.syrovia.wtonative.jsapi.JsApiMediator;
import com.syrovia.wtonative.jsapi.LibraryApi;
import com.syrovia.wtonative.jsapi.TransactionApi;
import com.syrovia.wtonative.library.CoverGridView;
import com.syrovia.wtonative.library.CoverView;
import com.syrovia.wtonative.library.FolioOpenController;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.model.LibraryViewModel;
import com.syrovia.wtonative.library.operation.ArticleParse;
import com.syrovia.wtonative.library.operation.BaseFolioDownload;
import com.syrovia.wtonative.library.operation.BaseSectionDownload;
import com.syrovia.wtonative.library.operation.DownloadManager;
import com.syrovia.wtonative.library.operation.FolioArchive;
import com.syrovia.wtonative.library.operation.FolioDownload;
import com.syrovia.wtonative.library.operation.FolioParse;
import com.syrovia.wtonative.library.operation.FolioUpdate;
import com.syrovia.wtonative.library.operation.LibraryUpdate;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.library.operation.OperationManager;
import com.syrovia.wtonative.library.operation.PersistenceUtils;
import com.syrovia.wtonative.library.operation.SectionDownload;
import com.syrovia.wtonative.library.operation.SectionUpdate;
import com.syrovia.wtonative.library.operation.SignIn;
import com.syrovia.wtonative.library.operation.SignOut;
import com.syrovia.wtonative.library.operation.StackDownloadManager;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider;
import com.syrovia.wtonative.library.preview.FolioPreviewProviderDependencyFactory;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.OtherFolioPart;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.model.Subscription;
import com.syrovia.wtonative.net.HttpUrlConnectionFactory;
import com.syrovia.wtonative.pdf.PdfManager;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.persistence.UpgradeHelper;
import com.syrovia.wtonative.purchasing.PurchasingServiceFactory;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.signal.collection.SignalingArrayList;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.AlertUtils;
import com.syrovia.wtonative.utils.BitmapUtils;
import com.syrovia.wtonative.utils.ConnectivityBroadcastReceiver;
import com.syrovia.wtonative.utils.DeviceUtils;
import com.syrovia.wtonative.utils.ExternalIntentHandler;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.FolioDescriptorUtils;
import com.syrovia.wtonative.utils.HttpUtils;
import com.syrovia.wtonative.utils.MediaUtils;
import com.syrovia.wtonative.utils.NetworkUtils;
import com.syrovia.wtonative.utils.NotificationHelper;
import com.syrovia.wtonative.utils.RenditionUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import dagger.ObjectGraph;
import dagger.Provides;

import javax.inject.Singleton;

/**
 * library = true stops Dagger from treating provided types that no listed entry point uses as
 * errors. Entries under staticInjections receive injection into their static fields rather than
 * into an instance.
 */
@dagger.Module(
	// Entry points of the object graph.
	injects = { 
			ActivityLifecycleService.class,
			AlertUtils.class,
			ApplicationOpenHelper.class,
			Article.class,
			ArticleParse.class,
			AssetView.class,
			AuthenticationHandler.class,
			AuthenticationHandlerFactory.class,
			AuthProgressDialogFactory.class,
			BackgroundExecutor.class,
			BitmapFactory.class,
			BitmapPool.class,
			BitmapUtils.class,
			ButtonOverlayView.class,
			SettingsService.class,
			ConnectivityBroadcastReceiver.class,
			ContentFactory.class,
			CoverGridView.class,
			CoverView.class,
			CrossfadeView.class,
			DeviceApi.class,
			DeviceUtils.class,
			DialogApi.class,
			DistributionService.class,
			EntitlementService.class,
			ExternalIntentHandler.class,
			FileUtils.class,
			Folio.class,
			FolioActivity.class,
			FolioArchive.class,
			FolioDescriptorUtils.class,
			FolioDownload.class,
			FolioOpenController.class,
			FolioParse.class,
			FolioPreviewProvider.class,
			FolioPreviewProviderDependencyFactory.class,
			FolioUpdate.class,
			FolioViewController.class,
			FolioViewModel.class,
			FolioViewUtils.class,
			FolioXmlReader.class,
			HtmlLibraryFragment.class,
			HttpUrlConnectionFactory.class,
			HttpUtils.class,
			ImageOverlayView.class,
			ImagePanOverlayView.class,
			ImageSequenceOverlayView.class,
			JsApiMediator.class,
			LibraryActivity.class,
			LibraryApi.class,
			LibraryModel.class,
			LibraryUpdate.class,
			LibraryViewModel.class,
			MediaPlaybackManager.class,
			MediaUtils.class,
			MultiStateOverlayView.class,
			NativeLibraryFragment.class,
			NavigationController.class,
			NetworkUtils.class,
			NotificationHelper.class,
			OperationFactory.class,
			OperationManager.class,
			OtherFolioPart.class,
			OverlayActionTasks.OpenLinkActionTask.class,
			OverlayBindingActionService.class,
			OverlayTracker.class,
			PdfManager.class,
			PersistenceManager.class,
			PersistenceUtils.class,
			PurchasingServiceFactory.class,
			RendererFactory.class,
			RenditionUtils.class,
			ScrollableFrameOverlayView.class,
			ScrollView2D.class,
			ViewerSdkService.SdkBinder.class,
			Section.class,
			SectionDownload.class,
			SectionUpdate.class,
			SignalFactory.class,
			SignIn.class,
			SignOut.class,
			InstantDownloadUtils.class,
			InstantViewingUtils.class,
			StackDownloadManager.class,
			StreamFactory.class,
			Subscription.class,
			TransactionApi.class,
			ThreadUtils.class,
			TocListAdapter.class,
			TocListView.class,
			TocListItemView.class,
			TrackerService.class,
			TimeUtils.class,
			UpgradeHelper.class,
			VideoOverlayView.class,
			VideoOverlayViewModel.class,
			ViewControllerFactory.class,
			ViewerSdkService.class,
			WebOverlayView.class,
			WebViewActivity.class,
		},
	
	library = true,
	
	// Entry points that are the targets of static injections.
	staticInjections = {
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
	}
)
public class ApplicationModule {
	// Set only by the one-argument constructor. The Application, MainApplication, Context,
	// Resources, ObjectGraph, ApplicationOpenHelper, DownloadManager and AuthenticationProvider
	// providers all read it; the ConnectivityManager and ImageLoader providers use
	// MainApplication.getAppContext() instead.
	private MainApplication _app;
	
	public ApplicationModule(MainApplication app) {
		_app = app;
	}
	
	// Leaves _app null; this is the constructor the module adapter's newModule() uses.
	public ApplicationModule() {}
	
	/**
	 * Allow the Application type to be injected
	 */
	@Provides
    Application provideApplication() {
        // The same object is returned under the Application, MainApplication and Context keys, so
        // all three injections see one application instance.
        return _app;
    }
	
	/**
	 * Allow the MainApplication type to be injected
	 */
	@Provides
    MainApplication provideMainApplication() {
        return _app;
    }
	
	/**
	 * Allow the Context context to be injected
	 */
	@Provides 
	Context provideContext() {
		return _app;
	}
	
	/**
	 * Allow the ObjectGraph type to be injected
	 */
	@Provides
	ObjectGraph provideGraph() {
		return _app.getApplicationGraph(); //Returns the application-scoped ObjectGraph, NOT a newly injected, activity-scoped graph
	}
	
	/**
	 * Allow the Resources type to be injected
	 */
	@Provides 
	Resources provideResources() {
		// Not cached as a singleton, so each injection reads the resources from the application
		// again.
		return _app.getResources();
	}
	
	@Provides 
	@Singleton
	ApplicationOpenHelper providesApplicationOpenHelper(Context context) {
		// ORMLite's OpenHelperManager needs the helper class set before getHelper() so it knows
		// what to create. getHelper() hands back its shared helper instance for the process and
		// counts the usage.
		OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
		ApplicationOpenHelper dbHelper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);
		// The helper is created by ORMLite, not by Dagger, so its @Inject members are filled in by
		// hand from the application graph before it is returned.
		_app.getApplicationGraph().inject(dbHelper);
		return dbHelper;
	}
	
	@Provides 
	@Singleton
	DownloadManager provideDownloadManager() {
		// Binds the DownloadManager type to the StackDownloadManager implementation. @Singleton
		// keeps one manager for the whole graph.
		return new StackDownloadManager(_app);
	}
	
	@Provides @Singleton
	ConnectivityManager provideConnectivityManager() {
	    // Reads the system service through the static application context rather than _app, so
	    // this provider does not depend on the one-argument constructor.
	    return(ConnectivityManager)MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	@Provides @Singleton 
	AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService) {
		// The choice is made on the first call only: @Singleton caches the result, so a later
		// change to isAdobeContentViewer() does not switch providers within the same graph. Both
		// candidates come from the application graph, so they get their own injected dependencies.
		return settingsService.isAdobeContentViewer() 
				? _app.getApplicationGraph().get(DistributionService.class)			// Serve the distribution service			
				: _app.getApplicationGraph().get(EntitlementService.class);
	}
	
	@Provides @Singleton
	ImageLoader provideImageLoader() {
		
		// Uses the static application context; the library keeps this context for cache directory
		// lookup and loading.
		final Context context = MainApplication.getAppContext();
		
		// Images are cached on disc but not in memory, so repeated displays read from the disc
		// cache instead of holding bitmaps in RAM.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheOnDisc(true)
		.cacheInMemory(false) 
		.build();
		
		// Thread.NORM_PRIORITY is 5, so loader threads run at priority 3, below normal UI and app
		// work. LIFO processing means the most recently requested image loads first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.defaultDisplayImageOptions(options)
		.discCache(new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), new Md5FileNameGenerator() {
			// Cache file names come from an MD5 of the URI with its query string dropped, so URIs
			// that differ only after '?' share one cached file.
			@Override
			public String generate(String imageUri) {
				// Disregards everything in the url after '?'
				int queryStart = imageUri.indexOf("?");
				// For "img/a.jpg?v=2", indexOf returns 9 and the key becomes "img/a.jpg". For
				// "img/a.jpg", indexOf returns -1 and the whole URI is hashed unchanged.
				return super.generate(queryStart < 0 ? imageUri : imageUri.substring(0, queryStart));
			}
		}))
		.tasksProcessingOrder(QueueProcessingType.LIFO)
		.build();				
			
		// ImageLoader is a process-wide singleton from the library; this init applies the
		// configuration above to that shared instance before it is handed out.
		ImageLoader.getInstance().init(config);

		// Returns the same shared instance that was just initialised, so code using
		// ImageLoader.getInstance() directly shares this configuration.
		return ImageLoader.getInstance();		
	}
	
}
