/*
 * Shows the library in a WebView that loads the library entry page from the app's assets, with a
 * JsApiMediator added to the page's scripts under JsApiMediator.JS_NAME. The authentication
 * handler is registered in onStart and removed in onStop, so sign-ins start updates only while the
 * fragment is started. Updates go through NativeLibraryFragment's static startLibraryUpdate, which
 * starts one only when the library model has no state-changing operation running. The WebView is
 * created in onCreateView and destroyed in onDestroyView.
 */
package com.syrovia.wtonative;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.wtonative.auth.AuthenticationProvider;
import com.syrovia.wtonative.jsapi.JsApiMediator;
import com.syrovia.wtonative.library.model.LibraryModel;
import com.syrovia.wtonative.library.operation.OperationFactory;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.utils.AssetUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

/**
 * The library as the HTML pages in the app's assets show it. The pages talk to the viewer through
 * a JsApiMediator, which they find as _adobedps_native_bridge. As in the native library, the
 * library is updated when the fragment opens and after a sign-in.
 */
public class HtmlLibraryFragment extends Fragment {

    /**
     * These fields are filled by the constructor's inject call, so they are set before any
     * lifecycle callback runs.
     */
    @Inject
    LibraryModel _libraryModel;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    AuthenticationProvider _authenticationProvider;

    private WebView _webView;

    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isAuthenticated) {
            // The payload is unboxed, so a dispatch must carry true or false; false (a sign-out)
            // does nothing here.
            if (isAuthenticated) {
                startLibraryUpdate();
            }
        }
    };

    public HtmlLibraryFragment() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _webView = new WebView(getActivity());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setWebViewClient(new WebViewClient());
        // Added before loadUrl, so the bridge object is there when the entry page's scripts first
        // run.
        _webView.addJavascriptInterface(new JsApiMediator(_webView), JsApiMediator.JS_NAME);
        _webView.loadUrl(AssetUtils.LIBRARY_ENTRY_URL);
        return _webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
        // Each start asks for an update, but the shared helper drops the request while another
        // state-changing operation runs.
        startLibraryUpdate();
    }

    @Override
    public void onStop() {
        _authenticationProvider.getAuthenticationChangedSignal().remove(_authenticationChangedHandler);
        super.onStop();
    }

    private void startLibraryUpdate() {
        NativeLibraryFragment.startLibraryUpdate(_libraryModel, _operationFactory, _executor);
    }

    @Override
    public void onDestroyView() {
        // destroy frees the WebView's resources, and the field is cleared so no later callback
        // reaches the destroyed view.
        _webView.destroy();
        _webView = null;
        super.onDestroyView();
    }
}
