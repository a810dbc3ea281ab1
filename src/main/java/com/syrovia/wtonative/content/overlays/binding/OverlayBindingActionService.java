package com.syrovia.wtonative.content.overlays.binding;

import android.content.Context;
import android.view.View;

import com.syrovia.wtonative.foliomodel.OnEventOverlayBinding;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.model.Article;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Knows the live view of each overlay that is within the far range, and runs the actions of the
 * bindings that an event on an overlay sets off.
 */
@Singleton
public class OverlayBindingActionService {

    private final Map<String, View> _views = new HashMap<String, View>();

    @Inject
    public OverlayBindingActionService() {
    }

    private static String key(Article article, Overlay overlay) {
        return (article == null ? "" : article.getId()) + "/" + overlay.id;
    }

    /**
     * Registering the same overlay again only replaces its view.
     */
    public synchronized void registerOverlay(Article article, Overlay overlay, View view) {
        _views.put(key(article, overlay), view);
    }

    public synchronized void unregisterOverlay(Article article, Overlay overlay) {
        _views.remove(key(article, overlay));
    }

    /**
     * The live view of the overlay, or null when it is not registered.
     */
    public synchronized View getOverlayView(Article article, Overlay overlay) {
        return _views.get(key(article, overlay));
    }

    /**
     * Runs, in order, the action of each binding of the event's type.
     */
    public void runBindings(Context context, List<OnEventOverlayBinding> bindings, OnEventOverlayBinding.Type type) {
        for (OnEventOverlayBinding binding : bindings) {
            if (binding.type == type && binding.action != null) {
                new OverlayActionTasks.OpenLinkActionTask(context, binding.action).run();
            }
        }
    }
}
