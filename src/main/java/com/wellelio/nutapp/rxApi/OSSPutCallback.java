/*
 * Single-method callback that is handed a String key through onUploaded.
 */
package com.wellelio.nutapp.rxApi;

public interface OSSPutCallback {
    void onUploaded(String key);
}
