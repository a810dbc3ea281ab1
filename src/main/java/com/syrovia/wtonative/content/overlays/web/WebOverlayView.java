package com.syrovia.wtonative.content.overlays.web;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.content.delegates.ContentLifecycleDelegate;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.content.overlays.IOverlayDataStore;
import com.syrovia.wtonative.content.overlays.IOverlayView;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.WebviewOverlay;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.utils.ActivityLifecycleService;

/**
 * Shows the page of a web overlay in its bounds. Links followed in the page stay in the overlay.
 */
public class WebOverlayView extends WebView implements IOverlayView {

    private final Article _article;
    private final WebviewOverlay _overlay;
    private final ContentLifecycleDelegate _lifecycle;

    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore activityDataStore,
            ActivityLifecycleService activityLifecycleService) {
        super(context);
        _article = article;
        _overlay = overlay;
        _lifecycle = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY);
        setContentDescription(overlay.contentDescriptionForAutomation);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        setWebViewClient(new WebViewClient());
        if (overlay.uri != null) {
            loadUrl(overlay.uri.toString());
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
