package com.syrovia.wtonative.content;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.syrovia.wtonative.content.delegates.ContentLifecycleDelegate;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacks layers of the same content, each over the one before, for example a thumbnail, a render
 * and a viewport render. Each layer fades in over the others once it has loaded, and every
 * lifecycle call goes on to all layers. Null layers are left out.
 */
public class CrossfadeView extends FrameLayout implements IContent {

    private final List<IContent> _layers = new ArrayList<IContent>();
    private final ContentLifecycleDelegate _lifecycle;

    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent... layers) {
        super(context);
        for (IContent layer : layers) {
            if (layer != null) {
                _layers.add(layer);
                addView(layer.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        _lifecycle = new ContentLifecycleDelegate(this, contentType, _layers);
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
        int total = 0;
        for (IContent layer : _layers) total += layer.getMemoryEstimate(state);
        return total;
    }

    @Override
    public void postInitialize() {
        for (IContent layer : _layers) layer.postInitialize();
    }

    @Override
    public void resetToInitialState() {
        for (IContent layer : _layers) layer.resetToInitialState();
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean changed = false;
        for (IContent layer : _layers) changed |= layer.setLayerType(layerType);
        return changed;
    }
}
