package com.syrovia.wtonative.folioview.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds one child that may be larger than itself, and scrolls over it in both directions within
 * the child's bounds. It takes no touches itself: the folio gesture listener scrolls it.
 */
public class ScrollView2D extends FrameLayout
{
	public ScrollView2D(Context context)
	{
		super(context);
	}

	/**
	 * The child is measured at its full height, however tall, like a ScrollView's.
	 */
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed)
	{
		child.measure(getChildMeasureSpec(parentWidthMeasureSpec, 0, child.getLayoutParams().width),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	/**
	 * Scrolls by the distance, stopping at the child's edges. Returns true if it moved.
	 */
	public boolean scrollByClamped(int dx, int dy)
	{
		View child = getChildCount() > 0 ? getChildAt(0) : null;
		if (child == null) {
			return false;
		}
		int x = clamp(getScrollX() + dx, child.getWidth() - getWidth());
		int y = clamp(getScrollY() + dy, child.getHeight() - getHeight());
		if (x == getScrollX() && y == getScrollY()) {
			return false;
		}
		scrollTo(x, y);
		return true;
	}

	private static int clamp(int value, int max)
	{
		return Math.max(0, Math.min(value, Math.max(0, max)));
	}
}
