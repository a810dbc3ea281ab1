package com.syrovia.wtonative;

/**
 * Error codes of viewer exceptions. A code that the user can act on carries the string resource
 * of its user facing message; the others carry 0.
 */
public enum ViewerExceptionCode {
    APP_VERSION_NOT_SUPPORTED(R.string.error_app_version_not_supported),
    DOWNLOAD_ARTICLE_ASSETS_FAILED(R.string.error_download_failed),
    DOWNLOAD_VERIFICATION_FAILED(R.string.error_download_verification_failed),
    ENTITLEMENT_VERIFICATION_FAILED(R.string.error_entitlement_verification_failed),
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(R.string.error_folio_format_not_supported),
    SD_FILESYSTEM_ERROR(R.string.error_sd_filesystem),
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(R.string.error_not_enough_space),
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(R.string.error_download_failed),
    UNKNOWN_ERROR(0);

    private final int _messageResId;

    ViewerExceptionCode(int messageResId) {
        _messageResId = messageResId;
    }

    /**
     * @return the string resource of the user facing message, or 0 if this code has none.
     */
    public int getMessageResId() {
        return _messageResId;
    }
}
