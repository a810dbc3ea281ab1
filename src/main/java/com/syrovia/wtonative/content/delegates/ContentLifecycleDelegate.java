package com.syrovia.wtonative.content.delegates;

import com.syrovia.wtonative.content.IContent;
import com.syrovia.wtonative.content.LoadPriority;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the lifecycle state and focus of one piece of content, and passes every call on to the
 * content's children, if it has any. Subclasses add their own work and call these methods first.
 * State and focus may be read from an executor thread, so they are volatile.
 */
public class ContentLifecycleDelegate implements IContentLifecycle {

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    protected final List<? extends IContent> _children;
    protected volatile IContentLifecycle.LifecycleState _state = IContentLifecycle.LifecycleState.UNLOADED;
    protected volatile boolean _isFocused = false;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType) {
        this(content, contentType, Collections.<IContent>emptyList());
    }

    /**
     * The children list is read at each call, so children added later are reached too.
     */
    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, List<? extends IContent> children) {
        _content = content;
        _contentType = contentType;
        _children = children;
    }

    @Override
    public void onInView() {
        _state = IContentLifecycle.LifecycleState.IN_VIEW;
        for (IContent child : _children) child.getLifecycleDelegate().onInView();
    }

    @Override
    public void onNear(int distance) {
        _state = IContentLifecycle.LifecycleState.NEAR;
        for (IContent child : _children) child.getLifecycleDelegate().onNear(distance);
    }

    @Override
    public void onFar(int distance) {
        _state = IContentLifecycle.LifecycleState.FAR;
        for (IContent child : _children) child.getLifecycleDelegate().onFar(distance);
    }

    @Override
    public void onExitFar() {
        _state = IContentLifecycle.LifecycleState.UNLOADED;
        for (IContent child : _children) child.getLifecycleDelegate().onExitFar();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
        for (IContent child : _children) child.getLifecycleDelegate().onFocus();
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
        for (IContent child : _children) child.getLifecycleDelegate().onUnfocus();
    }

    @Override
    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _state;
    }

    /**
     * Content with children is ready once one child is; other content once it is loaded at all.
     */
    @Override
    public boolean isReadyToDisplay() {
        for (IContent child : _children) {
            if (child.getLifecycleDelegate().isReadyToDisplay()) return true;
        }
        return _children.isEmpty() && _state != IContentLifecycle.LifecycleState.UNLOADED;
    }
}
