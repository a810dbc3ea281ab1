package com.syrovia.wtonative.foliomodel.parser;

/**
 * A Folio.xml that cannot be read: not well-formed, or missing or misusing what the format
 * requires.
 */
public class FolioReaderException extends Exception {
    private static final long serialVersionUID = 1L;

    public FolioReaderException(String message) {
        super(message);
    }

    public FolioReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
