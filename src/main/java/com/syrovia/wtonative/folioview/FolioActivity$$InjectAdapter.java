/*
 * Dagger 1 binding that creates and injects FolioActivity without reflection. The linker calls
 * attach first, which looks up one binding for each injected field of FolioActivity plus the
 * members binding of its superclass DpsActivity. getDependencies then reports those bindings. Only
 * after linking may get or injectMembers be called, because both read the bindings that attach
 * stored. get builds an instance with the no-argument constructor and passes it to injectMembers,
 * which fills the subclass fields and then the DpsActivity fields.
 */
package com.syrovia.wtonative.folioview;

import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.folioview.controller.NavigationController;
import com.syrovia.wtonative.folioview.controller.ViewControllerFactory;
import com.syrovia.wtonative.folioview.gesture.FolioViewGestureDetector;
import com.syrovia.wtonative.folioview.gesture.FolioViewGestureListener;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.BitmapPool;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.pdf.PdfManager;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.utils.DeviceUtils;
import com.syrovia.wtonative.utils.DpsActivity;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding Adapter which injects the dependencies
 * and provides the instance of FolioActivity
 */
public final class FolioActivity$$InjectAdapter extends Binding<FolioActivity> implements Provider<FolioActivity>, MembersInjector<FolioActivity> {

	private Binding<BackgroundExecutor> _executor;
	private Binding<FolioViewModel> _viewModel;
    private Binding<RendererFactory> _rendererFactory;
    private Binding<ContentFactory> _contentFactory;
    private Binding<OperationFactory> _operationFactory;
    private Binding<BitmapFactory> _bitmapFactory;
	private Binding<BitmapPool> _bitmapPool;
	private Binding<PdfManager> _pdfManager;	
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<NavigationController> _navigationController;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<LibraryModel> _libraryModel;
    private Binding<ViewControllerFactory> _controllerFactory;
    private Binding<MediaPlaybackManager> _mediaPlaybackManager;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<FolioViewGestureListener> _gestureListener;
    /**
     * Members injector for DpsActivity, used after this class's own fields have been set.
     */
    private Binding<DpsActivity> supertype;

    public FolioActivity$$InjectAdapter() {
        // The provide key is the plain class name, and the members key carries the "members/"
        // prefix that the superclass lookup in attach also uses. false marks the binding as not a
        // singleton, so every get builds a new activity.
        super("com.syrovia.wtonative.folioview.FolioActivity", "members/com.syrovia.wtonative.folioview.FolioActivity", false, FolioActivity.class);
    }

    @SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// request the injection of the following properties
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.syrovia.wtonative.utils.DeviceUtils", FolioActivity.class);
        _navigationController = (Binding<NavigationController>) linker.requestBinding("com.syrovia.wtonative.folioview.controller.NavigationController", FolioActivity.class);
        _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.syrovia.wtonative.content.ContentFactory", FolioActivity.class);
        _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.syrovia.wtonative.foliomodel.parser.FolioXmlReader", FolioActivity.class);
        _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.syrovia.wtonative.folioview.controller.ViewControllerFactory", FolioActivity.class);
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.syrovia.wtonative.library.model.LibraryModel", FolioActivity.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.syrovia.wtonative.library.operation.OperationFactory", FolioActivity.class);
	    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.syrovia.wtonative.utils.concurrent.BackgroundExecutor", FolioActivity.class);
		_viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.syrovia.wtonative.folioview.model.FolioViewModel", FolioActivity.class);
        _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.syrovia.wtonative.content.RendererFactory", FolioActivity.class);
        _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.syrovia.wtonative.image.BitmapFactory", FolioActivity.class);
        _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.syrovia.wtonative.image.BitmapPool", FolioActivity.class);
        _pdfManager = (Binding<PdfManager>) linker.requestBinding("com.syrovia.wtonative.pdf.PdfManager", FolioActivity.class);
        _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.syrovia.wtonative.content.MediaPlaybackManager", FolioActivity.class);
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.syrovia.wtonative.persistence.PersistenceManager", FolioActivity.class);
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.syrovia.wtonative.folioview.gesture.FolioViewGestureDetector", FolioActivity.class);
        _gestureListener = (Binding<FolioViewGestureListener>) linker.requestBinding("com.syrovia.wtonative.folioview.gesture.FolioViewGestureListener", FolioActivity.class);
        
        // The members key asks only for field injection of DpsActivity. Unlike the other requests,
        // the two extra flags allow the superclass to have no injections of its own and mark the
        // binding as a library binding.
        supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.syrovia.wtonative.utils.DpsActivity", FolioActivity.class, false, true);
	}

	/**
	 * getBindings stays empty because get uses a no-argument constructor. Every binding, including
	 * the superclass one, goes into injectBindings, since each is used only for field injection.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		// add the injected properties to the dependencies
		injectBindings.add(_deviceUtils);
	    injectBindings.add(_navigationController);
		injectBindings.add(_contentFactory);
        injectBindings.add(_folioXmlReader);
		injectBindings.add(_controllerFactory);
		injectBindings.add(_libraryModel);
		injectBindings.add(_operationFactory);
		injectBindings.add(_executor);
		injectBindings.add(_viewModel);
		injectBindings.add(_rendererFactory);
		injectBindings.add(_bitmapFactory);
		injectBindings.add(_bitmapPool);
		injectBindings.add(_pdfManager);
		injectBindings.add(_mediaPlaybackManager);
		injectBindings.add(_persistenceManager);
        injectBindings.add(_gestureDetector);
        injectBindings.add(_gestureListener);
        
		injectBindings.add(supertype);
	}

	/**
	 * The FolioActivity constructor itself asks the application graph to inject the new object. An
	 * instance made here therefore has its fields assigned during construction and then again by
	 * injectMembers.
	 */
	@Override
	public FolioActivity get() {
        FolioActivity result = new FolioActivity();
		
    	injectMembers(result);
    	
    	return (result);
	}

	/**
	 * Each field receives whatever its binding's get returns at that moment. The assignments write
	 * the fields directly, so those fields must not be private in FolioActivity.
	 */
	@Override
	public void injectMembers(FolioActivity folioActivity) {
        folioActivity._deviceUtils = _deviceUtils.get();
	    folioActivity._navigationController = _navigationController.get();
	    folioActivity._contentFactory = _contentFactory.get();
        folioActivity._folioXmlReader = _folioXmlReader.get();
        folioActivity._controllerFactory = _controllerFactory.get();
		folioActivity._libraryModel = _libraryModel.get();
		folioActivity._operationFactory = _operationFactory.get();
		folioActivity._executor = _executor.get();
		folioActivity._viewModel = _viewModel.get();
		folioActivity._rendererFactory = _rendererFactory.get();
		folioActivity._bitmapFactory = _bitmapFactory.get();
        folioActivity._bitmapPool = _bitmapPool.get();
        folioActivity._pdfManager = _pdfManager.get();
        folioActivity._mediaPlaybackManager = _mediaPlaybackManager.get();
        folioActivity._persistenceManager = _persistenceManager.get();
        folioActivity._gestureDetector = _gestureDetector.get();
        folioActivity._gestureListener = _gestureListener.get();
        
		// Runs last, after every FolioActivity field has been set.
		supertype.injectMembers(folioActivity);
	}
}
