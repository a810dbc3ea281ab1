/*
 * Reports, with the caller's code, a folio download that failed because its metadata could not be
 * retrieved; the message is always this fixed text.
 */
package com.syrovia.wtonative.library.operation.exceptions;

import com.syrovia.wtonative.ViewerExceptionCode;

/**
 * The folio's metadata could not be retrieved.
 */
public class MetadataRetrievalFailedException extends FolioDownloadException {
    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(ViewerExceptionCode code) {
        super(code, "The folio metadata could not be retrieved");
    }
}
