/*
 * Keeps the HTML library's folio list in step with the native library. Activation subscribes
 * handlers to the view model's changes, the model's changes and newly added operations, and each
 * handler ends in _libraryChangedHandler, which rebuilds the whole folio list as JSON and sends it
 * through the active mediator. Model changes are passed on only while no state-changing operation
 * runs. Downloads and archives send one update when added and, through a one-shot handler on their
 * removed signal, another when removed. The same folio list also goes into the init message, after
 * the view model is asked to refresh it.
 */
package com.syrovia.wtonative.jsapi;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.model.LibraryViewModel;
import com.syrovia.wtonative.library.operation.BaseFolioDownload;
import com.syrovia.wtonative.library.operation.FolioArchive;
import com.syrovia.wtonative.library.operation.FolioDownloadProgress;
import com.syrovia.wtonative.library.operation.Operation;
import com.syrovia.wtonative.library.operation.OperationManager;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.PropertyChange;
import com.syrovia.wtonative.signal.Signal;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTML library's library service: the library's folios, as LibraryViewModel lists them, and an
 * update whenever that list changes, a library operation (an update, a sign-out) ends, as the
 * entitlements that it brings change the folios in place, or a folio's download, update or
 * archive starts or ends.
 */
@Singleton
public class LibraryApi extends JsApiService {

    /**
     * The service's path: the init message carries it, and sendUpdate tags every update with it.
     */
    protected static final String API_NAME = "libraryService";
    protected static final String FOLIOS_KEY = "folios";

    private final LibraryViewModel _libraryViewModel;
    private final LibraryModel _libraryModel;
    private final OperationManager _operationManager;

    /**
     * Ignores its payload, so the other handlers call it with null; each dispatch sends the full
     * list rather than what changed, and a JSONException is only logged, so that change sends
     * nothing.
     */
    private final Signal.Handler<Void> _libraryChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void payload) {
            try {
                JSONObject message = new JSONObject();
                message.put("update", getFoliosJson());
                sendUpdate(message);
            } catch (JSONException e) {
                DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryModelChangedHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            // Model changes made while a state-changing operation is running send nothing; only
            // those made with none running send the list.
            if (_libraryModel.getCurrentStateChangingOperation() == null) {
                _libraryChangedHandler.onDispatch(null);
            }
        }
    };

    private final Signal.Handler<Operation<FolioDownloadProgress>> _downloadEndedHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            _libraryChangedHandler.onDispatch(null);
        }
    };

    private final Signal.Handler<Operation<Void>> _archiveEndedHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
            _libraryChangedHandler.onDispatch(null);
        }
    };

    /**
     * Operations other than folio downloads and archives send nothing; each match sends one update
     * at once, so a batch with two downloads sends two.
     */
    private final Signal.Handler<List<Operation<?>>> _operationAddedHandler = new Signal.Handler<List<Operation<?>>>() {
        @Override
        public void onDispatch(List<Operation<?>> operations) {
            for (Operation<?> operation : operations) {
                // addOnce makes the end handler fire a single time for this operation, giving the
                // second update when it is removed.
                if (operation instanceof BaseFolioDownload) {
                    ((BaseFolioDownload<?>) operation).getRemovedSignal().addOnce(_downloadEndedHandler);
                    _libraryChangedHandler.onDispatch(null);
                } else if (operation instanceof FolioArchive) {
                    ((FolioArchive) operation).getRemovedSignal().addOnce(_archiveEndedHandler);
                    _libraryChangedHandler.onDispatch(null);
                }
            }
        }
    };

    @Inject
    LibraryApi(LibraryViewModel libraryViewModel, LibraryModel libraryModel, OperationManager operationManager) {
        super();
        _libraryViewModel = libraryViewModel;
        _libraryModel = libraryModel;
        _operationManager = operationManager;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    @Override
    public JSONObject onActivate() {
        _libraryViewModel.getChangedSignal().add(_libraryChangedHandler);
        _libraryModel.getChangedSignal().add(_libraryModelChangedHandler);
        _operationManager.getCurrentOperations().getAddSignal().add(_operationAddedHandler);
        // The refresh is requested before super.onActivate calls getInitJson, which reads the
        // displayable folios.
        _libraryViewModel.updateDisplayableFolios();
        return super.onActivate();
    }

    /**
     * Adds the folio list under "update", in the same shape that sendUpdate later carries, so the
     * library starts with the current folios.
     */
    @Override
    protected JSONObject getInitJson() {
        try {
            JSONObject message = new JSONObject();
            message.put("path", getName());
            message.put("update", getFoliosJson());
            return message;
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            return null;
        }
    }

    private JSONObject getFoliosJson() throws JSONException {
        JSONArray folios = new JSONArray();
        List<Folio> displayable = _libraryViewModel.getDisplayableFolios();
        // A null list from the view model is sent as an empty array.
        if (displayable != null) {
            for (Folio folio : displayable) {
                folios.put(getFolioJson(folio));
            }
        }
        JSONObject update = new JSONObject();
        update.put(FOLIOS_KEY, folios);
        return update;
    }

    private JSONObject getFolioJson(Folio folio) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", folio.getId());
        json.put("productId", folio.getProductId());
        json.put("title", folio.getMagazineTitle());
        json.put("folioNumber", folio.getFolioNumber());
        // Formatted as four-digit year, month and day joined by hyphens, in US locale so the
        // digits are not localized; with no date, put with a null value removes the key, so it is
        // absent rather than null.
        json.put("publicationDate", folio.getDate() == null ? null
                : new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(folio.getDate()));
        json.put("price", folio.getPrice());
        json.put("entitlementType", folio.getEntitlementType());
        json.put("isFree", folio.isFree());
        json.put("isViewable", folio.isViewable());
        json.put("isDownloading", folio.isDownloading());
        return json;
    }
}
