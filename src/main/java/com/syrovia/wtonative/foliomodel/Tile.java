package com.syrovia.wtonative.foliomodel;

import java.util.ArrayList;
import java.util.List;

/**
 * One page-sized piece of an article in one orientation: its content, its thumbnails and the
 * overlays drawn over it, in drawing order.
 */
public class Tile {
    public Asset content;
    public Asset browseThumbnail;
    public Asset scrubberThumbnail;
    public final List<Overlay> overlays = new ArrayList<Overlay>();
}
