package com.syrovia.wtonative.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of the native library, one CoverView per folio. Its cover width is the width of a
 * column less the room the texts and buttons beside the cover take.
 */
public class CoverGridView extends GridView {

    public CoverGridView(Context context) {
        super(context);
    }

    public CoverGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The width, in pixels, that covers are shown and cached at: a third of the screen width.
     */
    public int getCoverWidth() {
        return getResources().getDisplayMetrics().widthPixels / 3;
    }
}
