/*
 * Reports, with the caller's code, a folio download that failed because the manifest could not be
 * retrieved; the message is always this fixed text.
 */
package com.syrovia.wtonative.library.operation.exceptions;

import com.syrovia.wtonative.ViewerExceptionCode;

/**
 * The folio's manifest could not be retrieved.
 */
public class ManifestRetrievalFailedException extends FolioDownloadException {
    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(ViewerExceptionCode code) {
        super(code, "The folio manifest could not be retrieved");
    }
}
