package com.syrovia.wtonative.foliomodel;

import android.net.Uri;

/**
 * Opens a link, asking the reader first when requestNavigationConfirmation is set.
 */
public class OpenLinkAction {
    public final Uri uri;
    public final boolean requestNavigationConfirmation;

    public OpenLinkAction(Uri uri, boolean requestNavigationConfirmation) {
        this.uri = uri;
        this.requestNavigationConfirmation = requestNavigationConfirmation;
    }
}
