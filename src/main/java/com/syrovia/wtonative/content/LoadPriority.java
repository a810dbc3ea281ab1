package com.syrovia.wtonative.content;

/**
 * Load priorities of content. Each piece of content loads at the priority of its type.
 */
public class LoadPriority {

    /**
     * Kinds of content, from the first to load to the last.
     */
    public enum ContentType {
        /** Article page content (the tiles). */
        CONTENT,
        OVERLAY,
        /** A low resolution placeholder shown behind an overlay. */
        OVERLAY_BACKGROUND,
        /** The render of the visible part of an overlay. */
        OVERLAY_VIEWPORT
    }
}
