package com.syrovia.wtonative.instantviewing;

/**
 * A response object for our ContentProvider calls to determine if InstantViewing should be used
 * and where to store the files.
 * 
 */
public class ContentProviderLocationReponse {
	private String _assetBase;
	private String _folioLocation;
	private boolean _isInstantViewable;

	/**
	 * Creates a new instance of this class.
	 */
	public ContentProviderLocationReponse() {
		_isInstantViewable = false;
	}

	/**
	 * Set flag to enable or disable InstantViewing.
	 * 
	 * @param instantViewable <code>true</code> to enable InstantViewing, <code>false</code> to
	 *        disable InstantViewing.
	 */
	public void setInstantViewable(boolean instantViewable) {
		_isInstantViewable = instantViewable;
	}

	/**
	 * 
	 * @return Flag to indicate if InstantViewing is enabled or disabled.
	 */
	public boolean getInstantViewable() {
		return _isInstantViewable;
	}

	/**
	 * Set the location of the <i>Folio.xml</i> manifest file.
	 * 
	 * @param folioLocation The location of the <i>Folio.xml</i> manifest file.
	 */
	public void setFolioLocation(String folioLocation) {
		_folioLocation = folioLocation;
		// The asset base is recomputed on every change of location, so it always matches the
		// latest folio location. It stays null until this setter is first called.
		calcAssetBase();
	}

	/**
	 * 
	 * @return The location of the <i>Folio.xml</i> manifest file.
	 */
	public String getFolioLocation() {
		return _folioLocation;
	}

	/**
	 * 
	 * @return The base path derived from the location of the <i>Folio.xml</i> manifest file.
	 */
	public String getAssetBase() {
		return _assetBase;
	}

	/**
	 * Calculate and set the base path based on the URL of the <i>Folio.xml</i> manifest file.
	 */
	private void calcAssetBase() {
		String[] parts = _folioLocation.split("/");
		int len = parts.length;
		String assetBase = "";

		for (int i = 0; i < len - 1; i++) {
			assetBase += parts[i];
			if (i < len - 2) {
				assetBase += "/";
			}
		}

		_assetBase = assetBase;
	}
}
