package com.syrovia.wtonative.folioview.controller;

import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.utils.DeviceUtils;

import javax.inject.Inject;

/**
 * Helpers shared by the folio view and the overlay views.
 */
public class FolioViewUtils
{
	@Inject static DeviceUtils _deviceUtils;

	@Inject
	public FolioViewUtils()
	{
	}

	/**
	 * The orientation the device is in now, which picks the tiles and bounds to show.
	 */
	public static Orientation getCurrentOrientation()
	{
		return _deviceUtils.getCurrentOrientation();
	}
}
