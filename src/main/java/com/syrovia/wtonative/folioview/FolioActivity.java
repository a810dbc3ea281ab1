/*
 * Shows one folio. It resolves the folio from the intent extras, either by ID from the library
 * model or by reading a manifest through the content resolver, and stores it in the view model. It
 * then requests the folio's orientation. Only when the device already matches that orientation
 * does it build the view controller, wire the navigation signals and the gesture listener, and
 * start a background parse that begins at the focused article. When the parse finishes, its
 * handler clears the shared operation reference under a lock; on failure it shows a toast and
 * closes the activity. onPause persists the folio on the executor, and onDestroy releases parse,
 * controller and rendering resources only when the activity is finishing.
 */
package com.syrovia.wtonative.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.content.ContentFactory;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.SupportedOrientations;
import com.syrovia.wtonative.foliomodel.parser.FolioReaderException;
import com.syrovia.wtonative.foliomodel.parser.FolioXmlReader;
import com.syrovia.wtonative.folioview.controller.FolioViewController;
import com.syrovia.wtonative.folioview.controller.HudViewController;
import com.syrovia.wtonative.folioview.controller.NavigationController;
import com.syrovia.wtonative.folioview.controller.ViewControllerFactory;
import com.syrovia.wtonative.folioview.gesture.FolioViewGestureDetector;
import com.syrovia.wtonative.folioview.gesture.FolioViewGestureListener;
import com.syrovia.wtonative.folioview.model.FolioViewModel;
import com.syrovia.wtonative.folioview.view.FolioDrawerLayout;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.BitmapPool;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.FolioParse;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.model.ContentImpl;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.FolioPart;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.model.ScrollPosition;
import com.syrovia.wtonative.pdf.PdfManager;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.DeviceUtils;
import com.syrovia.wtonative.utils.DpsActivity;
import com.syrovia.wtonative.utils.ModificationKey;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Map;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;

/**
 * Displays a folio, loaded either from the library by ID or from a folio directory and its manifest.
 */
public class FolioActivity extends DpsActivity {

    /**
     * Sent as a String extra ({@value}) as part of the intent used to start this Activity.
     * The String value should be the ID of the folio object to display.
     * If this extra is specified then the following extras will be ignored.
     */
    public static final String ARG_FOLIO_ID = "folioId";

    /**
     * Sent as a String extra ({@value}) as part of the intent used to start this Activity.
     * Used to send a folio's root directory.
     */
    public static final String ARG_FOLIO_DIR = "folio_dir";

    /**
     * Sent as a String extra ({@value}) to define the URI scheme used when the {@value #ARG_FOLIO_DIR} argument is not a Uri.
     * Defaults to {@value #FOLIO_DEFAULT_SCHEME}.
     */
    public static final String ARG_FOLIO_SCHEME = "folio_scheme";

    /**
     * Sent as a String extra ({@value}) to define a folio manifest file (XML) within the folio directory ({@value #ARG_FOLIO_DIR}). 
     * 
     * The path is appended to the folio root directory URI.
     * 
     * Defaults to "Folio.xml".
     */
    public static final String ARG_FOLIO_MANIFEST = "folio_manifest";
    
    /**
     * The default URI scheme assumed when processing the {@value #ARG_FOLIO_DIR} argument.
     */
    public static final String FOLIO_DEFAULT_SCHEME = "file";
    
    /**
     * Filled by the application graph inside the constructor, so all of these are set before
     * onCreate runs. They are not private because the generated adapter assigns them directly.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject NavigationController _navigationController;
    @Inject ContentFactory _contentFactory;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject LibraryModel _libraryModel;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _viewModel;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BitmapPool _bitmapPool;
    @Inject PdfManager _pdfManager;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject PersistenceManager _persistenceManager;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;
    
    /**
     * Stays null when onCreate aborts or waits for a rotation. onCreateOptionsMenu and onDestroy
     * check for that case.
     */
    private FolioViewController _folioViewController;
    
    // lazy folio parse operation
    private final Object _folioParseOperationLock = new Object();
    /**
     * Set and cancelled by onCreate and onDestroy, and read and cleared by the completion handler.
     * The lock keeps those paths from acting on a half-replaced reference.
     */
    @GuardedBy(value="_folioParseOperationLock") private FolioParse _folioParseOperation;
    /**
     * Registered with addOnce on each new parse operation, so it runs at most once per operation.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {
        
        @Override
        public void onDispatch(Operation<FolioParse.Progress> operation) {
            // The ID is read and the field cleared in one locked step. If onDestroy has already
            // cancelled and cleared the operation, id stays null and the log shows "<unknown>".
            String id = null;
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) 
                    id = _folioParseOperation.getFolioId();
                _folioParseOperation = null;
            }
            
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", (id == null ? "<unknown>" : id));
            
            // Any failure recorded by the operation ends the activity through postParseError.
            Throwable thrown = operation.getThrowable();
            if (thrown != null)
                postParseError(thrown);
        }
    };

    private HudViewController _hudController;
    /**
     * Null until onCreateOptionsMenu runs with a controller present, which is why both signal
     * handlers check it.
     */
    private MenuItem _backButton = null;
    
    /**
     * True when the folio allows only one orientation and the device is in the other. In that case
     * onCreate skips all view setup and onConfigurationChanged recreates the activity.
     */
    private boolean _activityNeedsRotation = false;
    private FolioDrawerLayout _contentView = null;
    
    /**
     * A newly saved reading position means there is somewhere to go back to, so the back button is
     * shown.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void argument) {
            if(_backButton!=null && !_backButton.isVisible())
                _backButton.setVisible(true);
        }
    };
    /**
     * The back button is hidden once no earlier reading position remains. _hudController is always
     * set here, because these handlers are registered only after it is created.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void argument) {
            if (_backButton != null && !_navigationController.canGoToPreviousReadingPosition())
                _backButton.setVisible(false);
            _hudController.startHudTimer();
        }
    };
    
    /**
     * Android builds activities through this constructor, so injection happens before any
     * lifecycle callback.
     */
    public FolioActivity() {
        // inject dependencies
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		Folio issue = getFolioFromExtras(extras);
		
		// A folio that cannot be resolved, or is not marked viewable, ends the activity before any
		// controller is created.
		if(issue==null || !issue.isViewable()) {
			DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
			finish(); // Abort.
			return;
		}
		
        // The folio is set first because getOrientationToRequest is called on the view model next,
        // and onPause and onNewIntent later read the current folio from it.
        _viewModel.setCurrentFolio(issue);
        _hudController = _controllerFactory.createHudViewController(this, issue);
        _hudController.hideHud();

        // Does the folio specify an orientation?
        SupportedOrientations supportedOrientations = _viewModel.getOrientationToRequest();
        // NONE means the folio offers no usable orientation, so the user gets a toast and the
        // activity closes.
        if (supportedOrientations == SupportedOrientations.NONE) {
            DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.toast_invalid_articles_error));
            finish();
            return;
        } else {
            // Check if we need to do a manual rotation refresh before doing any heavy lifting
            Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
            // For example, a PORTRAIT_ONLY folio opened while the device is landscape sets the
            // flag. The request on the next step then rotates the screen, and the configuration
            // change leads to recreate, which builds the views in portrait.
            if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY && currentOrientation == Orientation.LANDSCAPE) {
                _activityNeedsRotation = true;
            } else if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY && currentOrientation == Orientation.PORTRAIT) {
                _activityNeedsRotation = true;
            }
            
            // Okay, now try to set the view
            _deviceUtils.setRequestedOrientation(this, supportedOrientations);
            // Everything below is heavy setup, done only when no rotation is pending.
            if (!_activityNeedsRotation) {

                // Set the activity so that the volume key buttons work appropriately
                this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // The handlers are attached only here, so a rotation-pending instance never
                // receives these signals.
                _navigationController.setCurrentFolio(issue);
                _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);
                
                _folioViewController = _controllerFactory.createFolioController(issue, this);
                // The cast requires the controller's view to be a FolioDrawerLayout, whose left
                // drawer holds the table of contents used by toggleToc.
                _contentView = (FolioDrawerLayout) _folioViewController.getView();
                
                setContentView(_contentView);
                
                // handle touch events from the ROOT view
                _gestureListener.setRoot(_contentView);
                // A single tap that nothing else handled toggles the HUD. Returning false for
                // double taps leaves them unconsumed.
                _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        boolean result = false;
                        if(_hudController != null) {
                            if (_hudController.hudIsVisible())
                                _hudController.hideHud();
                            else
                                _hudController.showHud();
                            
                            result = true;
                        }

                        return result;
                    }
                    
                    @Override
                    public boolean onDoubleTapEvent(MotionEvent e) {
                        return false;
                    }
                    
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        return false;
                    }
                });
    
                // Kick off a lazy parse, starting with the focused article, or with the first article in reading order if the Folio is scrolled to the beginning
                String folioId = issue.getId();
                // For example, a folio at BEGINNING with right binding and 12 articles starts the
                // parse at index 11, and with left binding at 0. Any other position uses its saved
                // focus index. With right binding and no articles the index is -1.
                int scrollFocusIndex = 0;
                ScrollPosition scrollPosition = issue.getScrollPosition();
                if (scrollPosition.equals(ScrollPosition.BEGINNING))
                    scrollFocusIndex = issue.isRightBinding() ? issue.getArticles().size() - 1 : 0;
                else
                    scrollFocusIndex = scrollPosition.getFocusIndex();
                // Any earlier operation is cancelled before the replacement is created. The
                // handler is added before start so that completion cannot be missed.
                synchronized (_folioParseOperationLock) {
                    if (_folioParseOperation != null) {
                        _folioParseOperation.cancel();
                        _folioParseOperation = null;
                    }
                    _folioParseOperation = _operationFactory.createFolioParse(issue, scrollFocusIndex);
                    _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                    try {
                        _folioParseOperation.start(_executor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    }
                }
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // The HUD is hidden each time the activity returns to the foreground.
        _hudController.hideHud();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Every touch that reaches the activity goes to the gesture detector, and its return value
	    // reports whether the touch was consumed.
	    return _gestureDetector.onTouchEvent(event);
	}
	
	/**
	 * Returns null when extras are missing or nothing resolves, and onCreate and onNewIntent treat
	 * null as failure. An ID extra takes precedence over every directory extra.
	 */
	private Folio getFolioFromExtras(Bundle extras) {
        Folio issue = null;
        
        if (extras == null) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
        } else {
        
            // prefer to load a Folio by ID.
            final String folioId = extras.getString(ARG_FOLIO_ID);
            if (folioId != null) {
                // try to get the issue from this library
                issue = _libraryModel.getFolios().get(folioId);
            } else {
            
                // alternatively, read the issue from its manifest XML and parse it.
                InputStream xmlStream = null;
                
                // first, extract the root directory parameter
                Object rootDirObj = extras.get(ARG_FOLIO_DIR);
                
                // if root directory null, cant find the xml nor the issue...
                if(rootDirObj == null) {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
                    return null;
                }
                
                // second, check for a scheme argument
                String scheme;
                Object schemeObj = extras.get(ARG_FOLIO_SCHEME);
                // A scheme or manifest extra that is not a String falls back to the default.
                if(schemeObj instanceof String)
                    scheme = (String)schemeObj;
                else
                    scheme = FOLIO_DEFAULT_SCHEME;

                // third, check for a manifest path argument
                String manifest;
                Object manifestObj = extras.get(ARG_FOLIO_MANIFEST);
                if(manifestObj instanceof String)
                    manifest = (String)manifestObj;
                else
                    manifest = "Folio.xml";
                
                // fourth, build the root directory URI
                Uri rootDirUri;
                if(rootDirObj instanceof Uri) {
                    rootDirUri = (Uri)rootDirObj;
                } else {
                    // otherwise prefix the root directory with the scheme
                    rootDirUri = Uri.parse(scheme + "://" + rootDirObj);
                }
                
                // finally, build the manifest URI
                Uri manifestUri = Uri.withAppendedPath(rootDirUri, manifest);
                
                // header file stream
                Context context = getApplicationContext();
                ContentResolver cr = context.getContentResolver();
                try {
                    xmlStream = cr.openInputStream(manifestUri);
                    issue = _folioXmlReader.readTopLevelFolioXml(xmlStream, rootDirUri);
                    
                    // if a file stream was acquired and successfuly parsed, we need to set this issues flags accordingly
                    try {
                        // The setters below require the folio's own private modificationKey, which
                        // is read by reflection from ContentImpl. If the reader returned null, or
                        // the field cannot be read, the catch sets issue to null.
                        Field _mkField = ContentImpl.class.getDeclaredField("modificationKey");
                        _mkField.setAccessible(true);
                        ModificationKey _mk = (ModificationKey) _mkField.get(issue);
                        
                        // its installed and viewable...
                        issue.setInstalled(_mk, true);
                        issue.setViewable(_mk, true);
                        
                        // all parts are installed
                        Map<String, FolioPart> parts = issue.getPartsMap();
                        // Every part of the manifest-loaded folio is marked installed, so it can
                        // be shown without the library install step.
                        for(String key : parts.keySet()) {
                            FolioPart part = parts.get(key);
                            part.setInstalled(_mk, true);
                        }
                        
                    } catch (Exception e){
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                        issue = null;
                    }
                    
                } catch (FolioReaderException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                } 
            }
        }
        
        return issue;
    }
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
        // The final local lets the Runnable persist the folio that was current at pause time, off
        // the UI thread. A SQLException is only logged.
        final Folio folio = _viewModel.getCurrentFolio();
        if(folio!=null) {
                // persist the folio model off the UI thread
                _executor.execute(new Runnable() {
    
                    @Override
                    public void run() {
                        DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());
                        try {
                            folio.persist();
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e);
                        }
                    }
                });
        }
	}

	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Cleanup runs only when the activity is really finishing, not when it is destroyed in
        // order to be recreated.
        if (isFinishing()) {
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }
            if (_folioViewController != null) {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
            // The current folio is cleared last, after everything that uses it has been released.
            _viewModel.setCurrentFolio(null);
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Without a controller the menu stays empty, but returning true still lets it be
        // displayed.
        if (_folioViewController != null) {
            getMenuInflater().inflate(R.menu.activity_folio, menu);
            menu.removeItem(R.id.menu_about); // Stripping for the Folio Activities
            _backButton = menu.findItem(R.id.back_button);
            // The back button's initial visibility follows the navigation history, and the two
            // signal handlers keep it updated afterwards.
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }
        
		return (true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home goes to the library, back returns to the last saved position, and the TOC button
		// toggles the drawer. Any other item goes to the superclass.
		switch(item.getItemId()) {
        case android.R.id.home:
            _navigationController.gotoLibrary();
            return true;
        case R.id.menu_about:
                showAboutDialog();
            return (true);
        case R.id.back_button:
            _navigationController.goToLastSavedPosition();
            return true;
		case R.id.toc_button:
            toggleToc();
            return true;
        }

		return (super.onOptionsItemSelected(item));
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // The activity is recreated only when the new intent resolves to a folio with a different
        // ID. setIntent comes first so that the recreated onCreate reads the new extras.
        Folio folio = getFolioFromExtras(intent.getExtras());
        if(folio!=null && !TextUtils.equals(folio.getId(), _viewModel.getCurrentFolio().getId())) {
            setIntent(intent);
            recreate();
        }
    }
    
    /**
     * runOnUiThread is used because this is reached from the parse completion handler, and
     * toasting and finishing must happen on the UI thread.
     */
    private void postParseError(Throwable pThrowable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.toast_invalid_articles_error));
                finish();
            }
        });
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Need to handle device orientation change, start over
        if(_activityNeedsRotation)
            recreate();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {

        boolean result = false;

        // The menu key is consumed to toggle the table of contents instead of opening the options
        // menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleToc();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, e);
        }

        return result;
    }
    
    /**
     * The HUD is hidden whether the drawer opens, closes, or is missing.
     */
    private void toggleToc() {
        if (_contentView != null) {
            if (_contentView.isDrawerOpen(Gravity.LEFT))
                _contentView.closeDrawer(Gravity.LEFT);
            else
                _contentView.openDrawer(Gravity.LEFT);
        }

        _hudController.hideHud();
    }
    
    private void showAboutDialog() {
        Folio folio = _viewModel.getCurrentFolio();
        if(folio!=null) {
            // The message lists the local storage IDs of the folio and of the article at the
            // current focus index.
            String message = "Folio ID: " + folio.getLocalStorageId() +"\n";
            message += "Article ID: " + folio.getArticles().get(folio.getScrollPosition().getFocusIndex()).getLocalStorageId();
            
            // The dialog is built on the activity that MainApplication reports as current, not
            // necessarily this one. If there is none, the dialog is skipped and an error is
            // logged.
            Activity a = MainApplication.getCurrentActivity();
            if(a!=null)
                new AlertDialog.Builder(a)
                .setMessage(message)
                .setPositiveButton(R.string.alert_ok, null)
                .show();
            else
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
                
        }
    }
}
