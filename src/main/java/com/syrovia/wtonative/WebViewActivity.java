package com.syrovia.wtonative;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.wtonative.utils.DpsActivity;

/**
 * Shows the page named by the "url" extra. A running instance brought to the front with a new
 * intent shows that intent's page.
 */
public class WebViewActivity extends DpsActivity {
    public static final String ARG_URL = "url";

    private WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _webView = new WebView(this);
        _webView.getSettings().setJavaScriptEnabled(true);
        // Links stay in this view instead of leaving for the browser.
        _webView.setWebViewClient(new WebViewClient());
        setContentView(_webView);
        loadUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        loadUrl(intent);
    }

    @Override
    public void onBackPressed() {
        if (_webView.canGoBack()) {
            _webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void loadUrl(Intent intent) {
        String url = intent.getStringExtra(ARG_URL);
        if (url != null) {
            _webView.loadUrl(url);
        }
    }
}
