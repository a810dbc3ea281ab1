package com.syrovia.wtonative.distribution;

import com.syrovia.wtonative.model.vo.FolioDescriptor;

/**
 * The fulfillment service's answer that the current user may download a folio: the folio's
 * descriptor and the nonce that the download-complete call must send back.
 */
public class EntitlementVerificationResponse {
	public FolioDescriptor folioDescriptor;
	public String downloadCompleteNonce;
}
