package com.syrovia.wtonative.library.operation.exceptions;

import com.syrovia.wtonative.ViewerException;
import com.syrovia.wtonative.ViewerExceptionCode;

/**
 * A failure of a folio download that the user is told of.
 */
public class FolioDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode code, String message) {
        super(code, message);
    }
}
