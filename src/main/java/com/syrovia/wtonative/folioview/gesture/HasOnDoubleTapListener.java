package com.syrovia.wtonative.folioview.gesture;

import android.view.GestureDetector;

/**
 * A view that takes taps and double taps from FolioViewGestureListener when a touch lands on it.
 */
public interface HasOnDoubleTapListener
{
	GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
