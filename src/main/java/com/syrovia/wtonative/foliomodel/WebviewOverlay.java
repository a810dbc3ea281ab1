/*
 * An overlay that holds only the uri of the content it shows.
 */
package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {
    public Uri uri;

    public WebviewOverlay(String id) {
        super(id);
    }
}
