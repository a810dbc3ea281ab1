package com.syrovia.wtonative;

/**
 * Base of the viewer's own failures. Its code tells what went wrong and gives the message shown
 * to the user, if there is one.
 */
public class ViewerException extends Exception {
    private static final long serialVersionUID = 1L;

    private final ViewerExceptionCode _code;

    public ViewerException(ViewerExceptionCode code) {
        super(String.valueOf(code));
        _code = code;
    }

    public ViewerException(ViewerExceptionCode code, String message) {
        super(message);
        _code = code;
    }

    public ViewerException(ViewerExceptionCode code, String message, Throwable cause) {
        super(message, cause);
        _code = code;
    }

    public ViewerExceptionCode getCode() {
        return _code;
    }

    /**
     * @return the text of this code's message resource, or null when the code has none.
     */
    public String getUserFacingErrorMessage() {
        if (_code == null || _code.getMessageResId() == 0) {
            return null;
        }
        return MainApplication.getResourceString(_code.getMessageResId());
    }
}
