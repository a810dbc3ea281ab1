/*
 * Holds a video overlay's source uri, its auto-start settings and whether playback controls show,
 * which starts as true.
 */
package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
    public Uri uri;
    public boolean autoStart;
    /** Milliseconds. */
    public int autoStartDelay;
    public boolean showControls = true;

    public VideoOverlay(String id) {
        super(id);
    }
}
