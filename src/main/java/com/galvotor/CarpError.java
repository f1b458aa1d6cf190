/*
 * Fixed error values made of a numeric code and a message, shared as constants such as NO_FILL.
 * Codes in the 1000s cover fill and parameter errors, and codes in the 2000s cover network,
 * server, timeout, internal, image and unknown ones.
 */
package com.galvotor;

/**
 * Error handed to the SDK's ad and video listeners: a code and a readable message.
 */
public class CarpError {
    public static final CarpError NO_FILL = new CarpError(1001, "no fill");
    public static final CarpError PARAMS_ERROR = new CarpError(1002, "params error");
    public static final CarpError NETWORK_ZC_ERROR = new CarpError(2001, "network error");
    public static final CarpError SERVER_ZC_ERROR = new CarpError(2002, "server error");
    public static final CarpError TIME_OUT_ZC_ERROR = new CarpError(2003, "time out");
    public static final CarpError INTERNAL_ZC_ERROR = new CarpError(2004, "internal error");
    public static final CarpError IMAGE_DOWNLOAD_FAIL_ZC_ERROR = new CarpError(2005, "image download fail");
    public static final CarpError UNKNOW_ZC_ERROR = new CarpError(2006, "unknown error");

    private final int errorCode;
    private final String errorMessage;

    /**
     * An error built from a message alone gets code -1, which is outside every constant's range.
     */
    public CarpError(String errorMessage) {
        this(-1, errorMessage);
    }

    public CarpError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // For example, NO_FILL prints as CarpError{1001, no fill}.
        return "CarpError{" + errorCode + ", " + errorMessage + "}";
    }
}
