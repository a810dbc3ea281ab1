/*
 * Turns a call action from the HTML library into a folio action. The "method" field is mapped to a
 * FolioAction constant and the "id" field is looked up in the library model's folios.
 * NativeLibraryFragment.performAction is then posted to the UI thread with the current activity
 * and the injected operation factory, open controller and executor. Bad input is logged and
 * dropped, and no reply is sent to the library.
 */
package com.syrovia.wtonative.jsapi;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.NativeLibraryFragment;
import com.syrovia.wtonative.NativeLibraryFragment.FolioAction;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.library.FolioOpenController;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.ThreadUtils;

import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;

/**
 * The HTML library's transaction service: the folio actions that the native library's covers
 * offer. Purchases go through the app store, which this viewer does not connect to (see
 * PurchasingServiceFactory).
 */
@Singleton
public class TransactionApi extends JsApiService {

    protected static final String API_NAME = "transactionService";

    private final LibraryModel _libraryModel;
    private final OperationFactory _operationFactory;
    private final FolioOpenController _folioOpenController;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;

    @Inject
    public TransactionApi(LibraryModel libraryModel, OperationFactory operationFactory,
            FolioOpenController folioOpenController, BackgroundExecutor executor, ThreadUtils threadUtils) {
        super();
        _libraryModel = libraryModel;
        _operationFactory = operationFactory;
        _folioOpenController = folioOpenController;
        _executor = executor;
        _threadUtils = threadUtils;
    }

    @Override
    public String getName() {
        return API_NAME;
    }

    /**
     * The action's "method" names the folio action (view, download, update, archive, pause,
     * resume or cancel) and its "id" the folio.
     */
    @Override
    protected void call(JsApiAction action) {
        try {
            // Upper-casing in US locale maps "download" to DOWNLOAD whatever the device locale; a
            // name with no matching constant makes valueOf throw IllegalArgumentException, which
            // is caught below.
            final FolioAction folioAction = FolioAction.valueOf(action.data.getString("method").toUpperCase(Locale.US));
            String id = action.data.getString("id");
            // Only folios already in the library model can be acted on; an unknown id logs a
            // warning and nothing runs.
            final Folio folio = _libraryModel.getFolios().get(id);
            if (folio == null) {
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "No folio %s in the library", id);
                return;
            }
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The current activity is read when the runnable runs on the UI thread, not
                    // when the call arrives.
                    NativeLibraryFragment.performAction(MainApplication.getCurrentActivity(), folio, folioAction,
                            _operationFactory, _folioOpenController, _executor);
                }
            });
        } catch (JSONException e) {
            // getString throws when "method" or "id" is absent.
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method or folio id not found on call action");
        } catch (IllegalArgumentException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Unknown method on %s", action.path);
        }
    }
}
