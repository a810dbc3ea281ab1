package com.syrovia.wtonative.folioview.gesture;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A special GestureDetector that can handle our various gestures. This is done by combining an
 * Android GestureDetector with a FolioViewScaleGestureDetector.
 */
@Singleton
public class FolioViewGestureDetector extends GestureDetector
{
	private FolioViewGestureListener _gestureListener = null;
	private FolioViewScaleGestureDetector _scaleGestureDetector = null;

	@Inject
	public FolioViewGestureDetector(Context context, FolioViewGestureListener listener)
	{
		// Java requires the superclass call first, so the null check runs only after the base
		// detector was built with the listener.
		super(context, listener);

		if (listener == null) {
			throw new IllegalArgumentException("Listener must not be null.");
		}

		setIsLongpressEnabled(false); // long press isn't used
		_gestureListener = listener;
		_scaleGestureDetector = new FolioViewScaleGestureDetector(context, _gestureListener);
	}

	/**
	 * Pass motion events to scale gesture detector and general gesture detector. Then propagate
	 * event onUp.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every event reaches the scale detector first, including ones later withheld from the
		// base detector.
		_scaleGestureDetector.onTouchEvent(event);

		// While a two-finger scale is in progress the event counts as handled and is not passed
		// on to the general gesture detector.
		boolean didHandleTouchEvent;
		if (_scaleGestureDetector.isInProgress() && event.getPointerCount() == 2) {
			didHandleTouchEvent = true;
		}
		else {
			didHandleTouchEvent = super.onTouchEvent(event);
		}

		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			// Runs even when the scale branch handled the event; |= keeps an earlier true result.
			didHandleTouchEvent |= _gestureListener.onUp(event);
		}

		return didHandleTouchEvent;
	}

}
