package com.syrovia.wtonative.debug.log;

/**
 * Areas of the viewer that log messages. The name is part of each log tag.
 */
public enum DpsLogCategory {
    ACTIVITY,
    AUDIO,
    AUTHENTICATION,
    CONFIG,
    DATABASE,
    DOWNLOAD,
    FOLIO_CONTROLLER,
    FOLIO_PROCESSING,
    FOLIO_VIEW,
    FOLIO_VIEWMODEL,
    INSTANTVIEWING,
    JS_BRIDGE,
    OPERATIONS,
    OVERLAYS,
    PDF,
    PREVIEW_IMAGES
}
