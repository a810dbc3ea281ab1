package com.syrovia.wtonative.content.delegates;

/**
 * The lifecycle that the article view drives for each piece of content. Content moves from
 * UNLOADED to FAR, NEAR and IN_VIEW as its article comes closer, and back out again; focus is
 * given to the content of the article being read.
 */
public interface IContentLifecycle {

    enum LifecycleState {
        UNLOADED,
        FAR,
        NEAR,
        IN_VIEW
    }

    void onInView();

    void onNear(int distance);

    void onFar(int distance);

    void onExitFar();

    void onFocus();

    void onUnfocus();

    LifecycleState getLifecycleState();

    boolean isReadyToDisplay();
}
