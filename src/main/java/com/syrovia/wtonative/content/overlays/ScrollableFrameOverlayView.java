package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.ContentGroup;
import com.syrovia.wtonative.content.LoadPriority;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.ScrollableFrameOverlay;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;

import javax.inject.Inject;

/**
 * A frame whose child overlays scroll vertically inside its bounds. The children are laid out at
 * their bounds in the frame's content, at the scale of the page.
 */
public class ScrollableFrameOverlayView extends ScrollView implements IOverlayView {

    @Inject OverlayFactory _overlayFactory;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final ContentGroup _content;

    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        setContentDescription(overlay.contentDescriptionForAutomation);

        boolean portrait = orientation == Orientation.PORTRAIT;
        _content = new ContentGroup(context, LoadPriority.ContentType.OVERLAY);
        Rect frameBounds = portrait ? overlay.portraitBounds : overlay.landscapeBounds;
        if (frameBounds != null) {
            _content.setDesignSize(frameBounds.width(), 0);
        }
        for (Overlay child : portrait ? overlay.portraitChildren : overlay.landscapeChildren) {
            Rect bounds = portrait ? child.portraitBounds : child.landscapeBounds;
            _content.addContent(_overlayFactory.contentForOverlay(context, article, child, null, orientation), bounds);
        }
        addView(_content);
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

    /**
     * The content's lifecycle, which reaches every child.
     */
    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _content.getLifecycleDelegate();
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return _content.getMemoryEstimate(state);
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        scrollTo(0, 0);
        _content.resetToInitialState();
    }

    @Override
    public boolean setLayerType(int layerType) {
        return _content.setLayerType(layerType);
    }
}
