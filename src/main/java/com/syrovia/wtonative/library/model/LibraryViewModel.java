/*
 * Maintains the sorted, filtered list of folios that the library screen shows and announces when
 * that list changes. Changes on the library model trigger a refresh: when its current
 * state-changing operation becomes a library update or a sign-out, a handler waits for that
 * operation's work-done signal and, if it ended without error, calls updateDisplayableFolios. That
 * method filters and sorts a copy of the model's folios on the background executor. It stores the
 * result and dispatches the changed signal only when the new list differs from the previous one.
 * Consumers read the list through getDisplayableFolios after that signal.
 */
package com.syrovia.wtonative.library.model;

import com.google.common.base.Strings;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.library.operation.FolioArchive;
import com.syrovia.wtonative.library.operation.FolioDownload;
import com.syrovia.wtonative.library.operation.FolioDownloadProgress;
import com.syrovia.wtonative.library.operation.LibraryUpdate;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.library.operation.OperationManager;
import com.syrovia.wtonative.library.operation.SignOut;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.PropertyChange;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.RenditionUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryViewModel
{
	////////////////////////////////////////////////////////////////
	//							  Fields & Properties			  //
	////////////////////////////////////////////////////////////////
	
	@Inject
	LibraryModel _libraryModel;

	@Inject
	BackgroundExecutor _executor;

	@Inject
	RenditionUtils _renditionUtils;

	@Inject
	SettingsService _settingsService;

	@Inject
	OperationManager _operationManager;

	/**
	 * Stays null until the first refresh completes, so getDisplayableFolios returns null before
	 * then; this class replaces the whole list rather than editing it in place.
	 */
	private List<Folio> _displayableFolios = null;

	/**
	 * Created in the constructor from the injected factory and dispatched with a null payload,
	 * since it only tells listeners that the list was replaced.
	 */
	private final SignalFactory.SignalImpl<Void> _changedSignal;
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			for (PropertyChange<LibraryModel> change : changes)
			{
				// Only this property matters here; other property changes in the same batch are
				// ignored.
				if (change.getPropertyName().equals("currentStateChangingOperation"))
				{
					Operation op = _libraryModel.getCurrentStateChangingOperation();
					if (op instanceof LibraryUpdate || op instanceof SignOut)
					{
						// addOnce detaches the handler after a single dispatch, so each update or
						// sign-out triggers at most one refresh and handlers do not pile up across
						// operations.
						op.getWorkDoneSignal().addOnce(_updateDoneHandler);
					}
				}
			}
		}

	};
    
    private final Signal.Handler<Operation<Void>> _updateDoneHandler = new Signal.Handler<Operation<Void>> () 
    {
       
        public void onDispatch(Operation<Void> operation)
        {

     	   // A failed update or sign-out leaves the current list untouched.
     	   if (operation.getThrowable() == null) {
     		   updateDisplayableFolios();
     	   }
        }
   };
	
	private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> payload) {
		}
	};
	
	private final Signal.Handler<Operation<Void>> _folioArchiveDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> payload) {
		}
	};
	
	private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>(){
		@Override
		public void onDispatch(List<Operation<?>> payload) {
			// Only the first operation in the added batch is inspected.
			Operation<?> op = payload.get(0);
			
			if (op != null) {
				if (op instanceof FolioDownload)
					((FolioDownload)op).getRemovedSignal().add(_folioDownloadDoneHandler);
				else if (op instanceof FolioArchive)
					((FolioArchive)op).getRemovedSignal().add(_folioArchiveDoneHandler);
			}
		}
	};

	// Comparator to use when sorting folio collection.
	// This sorts in descending date order, so that the most recent issue appears first.
	public final Comparator<Folio> _folioComparator = new Comparator<Folio>() {
		@Override
		public int compare(Folio lhs, Folio rhs) {
			Date lDate = lhs.getDate();
			Date rDate = rhs.getDate();
			int result;
			
			// A folio with no date sorts before any dated folio, so it appears ahead of even the
			// newest dated issue.
			if (lDate == null && rDate == null)
				result = 0;
			else if (lDate == null)
				result = -1;
			else if (rDate == null)
				result = 1;
			else
				result = -(lDate.compareTo(rDate));
			
			// Ties on date fall back to magazine title, ascending and case-insensitive, again with
			// nulls first.
			if (result == 0) {
				String lTitle = lhs.getMagazineTitle();
				String rTitle = rhs.getMagazineTitle();
				
				if (lTitle == null && rTitle == null)
					result = 0;
				else if (lTitle == null)
					result = -1;
				else if (rTitle == null)
					result = 1;
				else
					result = lTitle.compareToIgnoreCase(rTitle);
				
				if (result == 0) {
					// Folio numbers compare as strings, so "10" sorts before "9" because '1' is
					// less than '9'.
					String lNum = lhs.getFolioNumber();
					String rNum = rhs.getFolioNumber();
					
					if (lNum == null && rNum == null)
						result = 0;
					else if (lNum == null)
						result = -1;
					else if (rNum == null)
						result = 1;
					else
						result = lNum.compareToIgnoreCase(rNum);
				}

				if (result == 0) {
					Boolean lIsStage = lhs.isStage();
					// The arguments are reversed so a stage folio sorts first: with lhs true and
					// rhs false, false.compareTo(true) is negative.
					result = ((Boolean)rhs.isStage()).compareTo(lIsStage);
				}
			}
			
			return result;
		}
	};

	
	////////////////////////////////////////////////////////////////
	//								Construction				  //
	////////////////////////////////////////////////////////////////
	
	@Inject
	public LibraryViewModel(SignalFactory signalFactory, LibraryModel libraryModel)
	{
		// Fills the @Inject fields from the application graph; it must run before
		// _operationManager is read on the next line, which would otherwise still be null inside
		// the constructor.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);

		_changedSignal = signalFactory.createSignal();
		
		// Subscribes through the constructor argument, while the handlers read the injected
		// _libraryModel field.
		libraryModel.getChangedSignal().add(_changeHandler);
	}


	////////////////////////////////////////////////////////////////
	//							   Public Methods				  //
	////////////////////////////////////////////////////////////////

	public SignalFactory.SignalImpl<Void> getChangedSignal()
	{
		return _changedSignal;
	}
	

	public void updateDisplayableFolios() {
        // Filtering, sorting and dispatch all happen inside this executor task, so the call
        // returns before the list is updated.
        _executor.execute(new Runnable() {

			@Override
            public void run()
            {
        		// Copying the map values into a new list lets the iterator remove folios without
        		// touching the model's collection.
        		List<Folio> folios = new ArrayList<Folio>(_libraryModel.getFolios().values());

        		Iterator<Folio> i = folios.iterator();
        		
        		while (i.hasNext())
        		{
        			Folio folio = i.next();
        			

        			// In the content-viewer mode, only folios that are free or viewable survive.
        			if (_settingsService.isAdobeContentViewer()) 
        			{
        				if (!folio.isFree() && !folio.isViewable())
                    	{
                    		i.remove();
                    	}
        			}
            		else
            		{
                        // Otherwise, viewable folios and folios with an operation in progress are
                        // always kept; of the rest, a folio is dropped only when it is not free
                        // and has neither an entitlement type nor a price, where null and "" count
                        // alike.
                        if (folio.isViewable())
                        {
                        	continue;
                        }
                        
                        Operation<?> currentOperation = folio.getCurrentStateChangingOperation();

                        if(currentOperation != null)
                        {
                        	continue;
                        }

						// Keep free, subscribed, and downloadable content
						if (!folio.isFree() && Strings.isNullOrEmpty(folio.getEntitlementType()) && Strings.isNullOrEmpty(folio.getPrice()))
						{
							i.remove();
						}
            		}
        		}

				// Sort the list
				Collections.sort(folios, _folioComparator);

				// Dispatch only if the list has changed
				if (!folios.equals(_displayableFolios)) {
					// List.equals compares element by element with Folio.equals, and the first run
					// always gets here because a list never equals null.
					_displayableFolios = folios;
					_changedSignal.dispatch(null);
				}
            }
        });
		
	}
	
	public List<Folio> getDisplayableFolios() {
		return _displayableFolios;
	}
}
