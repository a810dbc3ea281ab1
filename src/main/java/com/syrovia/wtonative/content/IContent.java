package com.syrovia.wtonative.content;

import android.view.View;

import com.syrovia.wtonative.content.delegates.IContentLifecycle;

/**
 * A piece of article content (an asset or an overlay) shown by a view and driven by a lifecycle.
 */
public interface IContent {

    View getView();

    IContentLifecycle getLifecycleDelegate();

    /**
     * The bytes this content holds in the given lifecycle state.
     */
    int getMemoryEstimate(IContentLifecycle.LifecycleState state);

    /**
     * Called once the view has been added to its parent.
     */
    void postInitialize();

    void resetToInitialState();

    /**
     * Returns true when the layer type was changed.
     */
    boolean setLayerType(int layerType);
}
