/*
 * Holds a button overlay's image for each state (normal, down, disabled, selected) in each
 * orientation, any of which may be null. It also keeps the event bindings from its <bindings>
 * element, in file order.
 */
package com.syrovia.wtonative.foliomodel;

import java.util.ArrayList;
import java.util.List;

public class ButtonOverlay extends Overlay {
    public Asset portraitNormalAsset;
    public Asset portraitDownAsset;
    public Asset portraitDisabledAsset;
    public Asset portraitSelectedAsset;
    public Asset landscapeNormalAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeDisabledAsset;
    public Asset landscapeSelectedAsset;
    public final List<OnEventOverlayBinding> bindings = new ArrayList<OnEventOverlayBinding>();

    public ButtonOverlay(String id) {
        super(id);
    }
}
