package com.hyphenate.exceptions;

/** Stands in for the Hyphenate (Easemob) IM SDK's HyphenateException: a refused call with its EMError code. */
public class HyphenateException extends Exception {

    private final int errorCode;

    public HyphenateException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
