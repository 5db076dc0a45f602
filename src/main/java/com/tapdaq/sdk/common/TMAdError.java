/*
 * Holds an error's code and message, both fixed at construction and read through getters; the
 * message may be null, since nothing checks it.
 */
package com.tapdaq.sdk.common;

/**
 * An error code with its message; TapdaqError names the codes.
 */
public class TMAdError {

    private final int mErrorCode;
    private final String mErrorMessage;

    public TMAdError(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
