package com.syrovia.wtonative.folioview.controller;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.syrovia.wtonative.model.Folio;

/**
 * The HUD of the folio view is the activity's action bar, with Up to the library and the folio
 * menu. Once shown, it hides again after HUD_TIMEOUT_MS.
 */
public class HudViewController
{
	public static final long HUD_TIMEOUT_MS = 5000;

	private final Activity _activity;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private final Runnable _hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideHud();
		}
	};

	HudViewController(Activity activity, Folio folio)
	{
		_activity = activity;
		ActionBar actionBar = _activity.getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(folio.getMagazineTitle());
		}
	}

	public void hideHud()
	{
		_handler.removeCallbacks(_hideRunnable);
		ActionBar actionBar = _activity.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public void showHud()
	{
		ActionBar actionBar = _activity.getActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
		startHudTimer();
	}

	public boolean hudIsVisible()
	{
		ActionBar actionBar = _activity.getActionBar();
		return actionBar != null && actionBar.isShowing();
	}

	/**
	 * (Re)starts the time after which the HUD hides itself.
	 */
	public void startHudTimer()
	{
		_handler.removeCallbacks(_hideRunnable);
		_handler.postDelayed(_hideRunnable, HUD_TIMEOUT_MS);
	}
}
