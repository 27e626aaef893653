/*
 * A failed request as callers see it: the server's "ret" code and message, or a local code
 * (2001 no network, 2003 no body, 2005 anything else).
 */
package com.wellelio.nutapp.rxApi.model;

public class ApiError {
    public final int errorCode;
    public final String errorMsg;

    public ApiError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "ApiError{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'}";
    }
}
