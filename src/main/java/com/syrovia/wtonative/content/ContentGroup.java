/*
 * Measures and places each child from a rectangle in design pixels, using one scale factor: group
 * width divided by design width. designSize derives the design rectangle from the bounds,
 * overridden per axis by setDesignSize. onMeasure fixes the group's size and gives each child an
 * exact size; onLayout recomputes the scale from the width actually given and places each child at
 * its scaled left and top.
 */
package com.syrovia.wtonative.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.syrovia.wtonative.content.delegates.ContentLifecycleDelegate;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out content at its bounds, given in pixels of a design size (for example a tile's), scaled
 * so the design width fills the width the group gets. Content without bounds fills the group.
 * Every lifecycle call goes on to the content it holds.
 */
public class ContentGroup extends ViewGroup implements IContent {

    /**
     * _contents and _bounds are parallel lists: index i of one belongs to index i of the other,
     * and a null bound means the child fills the group; addContent is the only place either list
     * grows.
     */
    private final List<IContent> _contents = new ArrayList<IContent>();
    private final List<Rect> _bounds = new ArrayList<Rect>();
    private final ContentLifecycleDelegate _lifecycle;
    private int _designWidth;
    private int _designHeight;

    public ContentGroup(Context context, LoadPriority.ContentType contentType) {
        super(context);
        _lifecycle = new ContentLifecycleDelegate(this, contentType, _contents);
    }

    /**
     * The size the bounds are given in; a width or height of 0 takes that of the union of the
     * bounds.
     */
    public void setDesignSize(int width, int height) {
        _designWidth = width;
        _designHeight = height;
        requestLayout();
    }

    /**
     * A null content is left out.
     */
    public void addContent(IContent content, Rect bounds) {
        if (content == null) {
            return;
        }
        _contents.add(content);
        _bounds.add(bounds);
        // The view is added before postInitialize, which IContent expects to run once the view has
        // a parent.
        addView(content.getView());
        content.postInitialize();
    }

    public List<IContent> getContents() {
        return _contents;
    }

    private Rect designSize() {
        Rect size = new Rect();
        for (Rect bounds : _bounds) {
            // Each bound is unioned from the origin, so the design rectangle always starts at 0,0
            // and reaches the furthest right and bottom edges; with no bounds it stays empty.
            if (bounds != null) size.union(0, 0, bounds.right, bounds.bottom);
        }
        if (_designWidth > 0) size.right = _designWidth;
        if (_designHeight > 0) size.bottom = _designHeight;
        return size;
    }

    private float scale(int width, Rect design) {
        // Example: a design 1024 wide and a width of 512 give 0.5. An empty design or a zero width
        // gives 1, so bounds are then used as they are.
        return design.width() > 0 && width > 0 ? (float) width / design.width() : 1f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Rect design = designSize();
        // Only an UNSPECIFIED width falls back to the design width; AT_MOST and EXACTLY both take
        // the given size.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? design.width() : MeasureSpec.getSize(widthMeasureSpec);
        float scale = scale(width, design);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : Math.round(design.height() * scale);
        for (int i = 0; i < _contents.size(); i++) {
            Rect bounds = _bounds.get(i);
            // At scale 0.5, bounds 100,200,300,400 give a 100x100 child; a null bound takes the
            // whole group size.
            int w = bounds == null ? width : Math.round(bounds.width() * scale);
            int h = bounds == null ? height : Math.round(bounds.height() * scale);
            _contents.get(i).getView().measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float scale = scale(r - l, designSize());
        for (int i = 0; i < _contents.size(); i++) {
            View view = _contents.get(i).getView();
            Rect bounds = _bounds.get(i);
            // Continuing the example, that child is placed at 50,100 with the size measured above.
            int left = bounds == null ? 0 : Math.round(bounds.left * scale);
            int top = bounds == null ? 0 : Math.round(bounds.top * scale);
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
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
        for (IContent content : _contents) total += content.getMemoryEstimate(state);
        return total;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        for (IContent content : _contents) content.resetToInitialState();
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean changed = false;
        // The non-short-circuit |= calls setLayerType on every child, even after one has already
        // reported a change.
        for (IContent content : _contents) changed |= content.setLayerType(layerType);
        return changed;
    }
}
