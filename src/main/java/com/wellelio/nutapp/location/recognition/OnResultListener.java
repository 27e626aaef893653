/*
 * Callback through which startRecognition and stopRecognition report whether the request
 * succeeded.
 */
package com.wellelio.nutapp.location.recognition;

public interface OnResultListener {
    void onResult(boolean isSuccess);
}
