/*
 * Checked exception for configuration parsing failures, built from either a cause or a message.
 */
package com.syrovia.wtonative.configuration.exceptions;

public class ConfigParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable error) {
        super(error);
    }

    public ConfigParserException(String error){
        super(error);
    }
}
