package com.syrovia.wtonative.content.overlays;

import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.model.Article;

/**
 * The view of an overlay: content that knows its overlay model and article.
 */
public interface IOverlayView extends IContent {

    Overlay getData();

    Article getArticle();
}
