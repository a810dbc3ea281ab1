package com.syrovia.wtonative.folioview.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The root of the folio view: the content fills it, and a drawer at the left edge lies over the
 * content while it is open. Only the left drawer exists.
 */
public class FolioDrawerLayout extends FrameLayout
{
	private final View _leftDrawer;

	public FolioDrawerLayout(Context context, View content, View leftDrawer, int drawerWidth)
	{
		super(context);
		_leftDrawer = leftDrawer;
		addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(_leftDrawer, new FrameLayout.LayoutParams(drawerWidth, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		_leftDrawer.setVisibility(View.GONE);
	}

	public boolean isDrawerOpen(int gravity)
	{
		return gravity == Gravity.LEFT && _leftDrawer.getVisibility() == View.VISIBLE;
	}

	public void openDrawer(int gravity)
	{
		if (gravity == Gravity.LEFT) {
			_leftDrawer.setVisibility(View.VISIBLE);
			_leftDrawer.bringToFront();
		}
	}

	public void closeDrawer(int gravity)
	{
		if (gravity == Gravity.LEFT) {
			_leftDrawer.setVisibility(View.GONE);
		}
	}
}
