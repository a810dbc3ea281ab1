package com.syrovia.wtonative.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A frame whose children scroll inside its bounds; their bounds are in the frame's content.
 */
public class ScrollableFrameOverlay extends Overlay {
    public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
    public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
