package com.syrovia.wtonative;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.wtonative.jsapi.JsApiMediator;
import com.syrovia.wtonative.utils.AssetUtils;

/**
 * The library as the HTML pages in the app's assets show it. The pages talk to the viewer through
 * a JsApiMediator, which they find as _adobedps_native_bridge.
 */
public class HtmlLibraryFragment extends Fragment {

    private WebView _webView;

    public HtmlLibraryFragment() {
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _webView = new WebView(getActivity());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setDomStorageEnabled(true);
        _webView.setWebViewClient(new WebViewClient());
        _webView.addJavascriptInterface(new JsApiMediator(_webView), JsApiMediator.JS_NAME);
        _webView.loadUrl(AssetUtils.LIBRARY_ENTRY_URL);
        return _webView;
    }

    @Override
    public void onDestroyView() {
        _webView.destroy();
        _webView = null;
        super.onDestroyView();
    }
}
