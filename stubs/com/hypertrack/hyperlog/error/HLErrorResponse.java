package com.hypertrack.hyperlog.error;

/**
 * Stand-in for the HyperLog library's error type: why a push of stored logs failed.
 * The code is the HTTP status, or 0 when no response was received.
 */
public class HLErrorResponse {
    private final int errorCode;
    private final String errorMessage;

    public HLErrorResponse(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
