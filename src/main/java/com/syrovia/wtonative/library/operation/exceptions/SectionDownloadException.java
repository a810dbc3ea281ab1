/*
 * Marks a folio download failure as one section's, passing the caller's code and message unchanged
 * to the parent type.
 */
package com.syrovia.wtonative.library.operation.exceptions;

import com.syrovia.wtonative.ViewerExceptionCode;

/**
 * A failure of one section's download.
 */
public class SectionDownloadException extends FolioDownloadException {
    private static final long serialVersionUID = 1L;

    public SectionDownloadException(ViewerExceptionCode code, String message) {
        super(code, message);
    }
}
