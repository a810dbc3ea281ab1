package com.syrovia.wtonative.folioview.gesture;

/**
 * A view that takes gestures from FolioViewGestureListener when a touch lands on it.
 */
public interface HasOnGestureListener
{
	OnGestureListener getOnGestureListener();
}
