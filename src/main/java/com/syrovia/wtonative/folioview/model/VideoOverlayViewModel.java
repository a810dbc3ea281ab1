package com.syrovia.wtonative.folioview.model;

import com.syrovia.wtonative.foliomodel.VideoOverlay;
import com.syrovia.wtonative.model.Article;

/**
 * The view state of one video overlay of one article, kept by the folio view model so that a
 * rebuilt video view resumes where the previous one was.
 */
public class VideoOverlayViewModel {

    private final VideoOverlay _overlay;
    private final Article _article;
    private int _position = 0;

    public VideoOverlayViewModel(VideoOverlay overlay, Article article) {
        _overlay = overlay;
        _article = article;
    }

    public VideoOverlay getOverlay() {
        return _overlay;
    }

    public Article getArticle() {
        return _article;
    }

    /**
     * The playback position in milliseconds.
     */
    public synchronized int getPosition() {
        return _position;
    }

    public synchronized void setPosition(int position) {
        _position = position;
    }
}
