package com.syrovia.wtonative.folioview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * The scale half of FolioViewGestureDetector: reports pinches to the folio gesture listener.
 */
public class FolioViewScaleGestureDetector extends ScaleGestureDetector
{
	public FolioViewScaleGestureDetector(Context context, FolioViewGestureListener listener)
	{
		super(context, listener);
	}
}
