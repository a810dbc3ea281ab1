/*
 * Holds a link overlay's target uri, whether to confirm before leaving, and the images for its up
 * and down states.
 */
package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    /** The link target. */
    public Uri uri;
    public boolean requestNavigationConfirmation;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
