package com.syrovia.wtonative.library.model;

/**
 * This enum represents all the different marketplaces
 * 
 */
public enum Marketplace {
	/**
	 * NONE marks the absence of any marketplace.
	 */
	AMAZON, GOOGLE, SAMSUNG, NONE;
}
