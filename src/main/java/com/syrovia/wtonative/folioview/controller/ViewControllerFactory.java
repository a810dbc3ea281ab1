/*
 * Builds a new HUD or folio view controller on each call; building the folio controller also
 * registers it with the navigation and gesture singletons and opens its first article.
 */
package com.syrovia.wtonative.folioview.controller;

import android.app.Activity;

import com.syrovia.wtonative.model.Folio;

import javax.inject.Inject;

/**
 * Makes the controllers of a folio activity.
 */
public class ViewControllerFactory
{
	@Inject
	public ViewControllerFactory()
	{
	}

	public HudViewController createHudViewController(Activity activity, Folio folio)
	{
		return new HudViewController(activity, folio);
	}

	/**
	 * Takes the folio first, the reverse of the constructor's order.
	 */
	public FolioViewController createFolioController(Folio folio, Activity activity)
	{
		return new FolioViewController(activity, folio);
	}
}
