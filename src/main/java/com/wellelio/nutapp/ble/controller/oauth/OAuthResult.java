/*
 * Outcome of a tracker's authentication: code 0 when the tracker is bound to this phone (or has
 * just been paired to it), 1 when it is bound to no phone yet, -1 when it refused.
 */
package com.wellelio.nutapp.ble.controller.oauth;

public class OAuthResult {

    public static final int SUCCESS = 0;
    public static final int UNBOUND = 1;
    public static final int FAILURE = -1;

    public final int code;

    public OAuthResult(int code) {
        this.code = code;
    }

    public String getMessage() {
        switch (code) {
            case SUCCESS:
                return "Success";
            case UNBOUND:
                return "Unbound";
            default:
                return "Failure";
        }
    }

    @Override
    public String toString() {
        return getMessage() + "(" + code + ")";
    }
}
