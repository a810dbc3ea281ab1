package com.syrovia.wtonative.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Routes the gestures of the folio view. On each down, the views under the finger (deepest and
 * topmost first) that implement HasOnGestureListener are offered the gesture; the first whose
 * onDown returns true claims it. Taps go to the views under the finger that implement
 * HasOnDoubleTapListener, the claiming view first. Whatever no view handles goes to the unhandled
 * listeners: taps to the one FolioActivity sets (the HUD), scrolls and flings to the one the folio
 * view controller sets (the pages).
 */
@Singleton
public class FolioViewGestureListener implements OnGestureListener, GestureDetector.OnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener
{
	private View _root = null;
	private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;
	private OnGestureListener _unhandledOnGestureListener = null;

	private final List<View> _targets = new ArrayList<View>();
	private OnGestureListener _claimingListener = null;
	private final int[] _location = new int[2];

	@Inject
	public FolioViewGestureListener()
	{
	}

	public void setRoot(View root)
	{
		_root = root;
		_targets.clear();
		_claimingListener = null;
	}

	/**
	 * Lets go of the root and its tap listener, unless another activity has set its own since.
	 */
	public void clearRoot(View root)
	{
		if (_root == root) {
			setRoot(null);
			_unhandledOnDoubleTapListener = null;
		}
	}

	public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener)
	{
		_unhandledOnDoubleTapListener = listener;
	}

	public void setUnhandledOnGestureListener(OnGestureListener listener)
	{
		_unhandledOnGestureListener = listener;
	}

	public void clearUnhandledOnGestureListener(OnGestureListener listener)
	{
		if (_unhandledOnGestureListener == listener) {
			_unhandledOnGestureListener = null;
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		_targets.clear();
		_claimingListener = null;
		if (_root != null) {
			collectTargets(_root, (int) e.getRawX(), (int) e.getRawY());
		}

		for (View view : _targets) {
			if (view instanceof HasOnGestureListener) {
				OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
				if (listener != null && listener.onDown(e)) {
					_claimingListener = listener;
					// The claiming view is asked first for taps as well.
					_targets.remove(view);
					_targets.add(0, view);
					return true;
				}
			}
		}

		if (_unhandledOnGestureListener != null) {
			_unhandledOnGestureListener.onDown(e);
		}
		// Always true, so that the detector goes on to report taps, scrolls and flings.
		return true;
	}

	/**
	 * Adds the views containing the screen point, children before their parent and the topmost
	 * child first.
	 */
	private void collectTargets(View view, int x, int y)
	{
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		view.getLocationOnScreen(_location);
		if (x < _location[0] || y < _location[1] || x >= _location[0] + view.getWidth() || y >= _location[1] + view.getHeight()) {
			return;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				collectTargets(group.getChildAt(i), x, y);
			}
		}
		if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener) {
			_targets.add(view);
		}
	}

	@Override
	public boolean onUp(MotionEvent e)
	{
		boolean handled = false;
		if (_claimingListener != null) {
			handled = _claimingListener.onUp(e);
		} else if (_unhandledOnGestureListener != null) {
			handled = _unhandledOnGestureListener.onUp(e);
		}
		return handled;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		if (_claimingListener != null) {
			_claimingListener.onShowPress(e);
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return _claimingListener != null && _claimingListener.onSingleTapUp(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		if (_claimingListener != null && _claimingListener.onScroll(e1, e2, distanceX, distanceY)) {
			return true;
		}
		return _unhandledOnGestureListener != null && _unhandledOnGestureListener.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		if (_claimingListener != null) {
			_claimingListener.onLongPress(e);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		if (_claimingListener != null && _claimingListener.onFling(e1, e2, velocityX, velocityY)) {
			return true;
		}
		return _unhandledOnGestureListener != null && _unhandledOnGestureListener.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		for (View view : _targets) {
			GestureDetector.OnDoubleTapListener listener = tapListenerOf(view);
			if (listener != null && listener.onSingleTapConfirmed(e)) {
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		for (View view : _targets) {
			GestureDetector.OnDoubleTapListener listener = tapListenerOf(view);
			if (listener != null && listener.onDoubleTap(e)) {
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		for (View view : _targets) {
			GestureDetector.OnDoubleTapListener listener = tapListenerOf(view);
			if (listener != null && listener.onDoubleTapEvent(e)) {
				return true;
			}
		}
		return _unhandledOnDoubleTapListener != null && _unhandledOnDoubleTapListener.onDoubleTapEvent(e);
	}

	private static GestureDetector.OnDoubleTapListener tapListenerOf(View view)
	{
		return view instanceof HasOnDoubleTapListener ? ((HasOnDoubleTapListener) view).getOnDoubleTapListener() : null;
	}

	/**
	 * A pinch claims the two-finger gesture, so it is neither a tap nor a page swipe. The folio
	 * view has no zoom.
	 */
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		return false;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
	}
}
