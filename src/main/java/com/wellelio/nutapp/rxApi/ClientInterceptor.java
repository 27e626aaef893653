/*
 * Extends the shared header interceptor so each request also gets an "Authorization" value of
 * "Basic " plus the stored credentials.
 */
package com.wellelio.nutapp.rxApi;

import okhttp3.Request;

public class ClientInterceptor extends HeadersInterceptor {
    public final String credentials;

    public ClientInterceptor(String credentials){
        this.credentials = credentials;
    }

    @Override
    public void addExtraHeaders(Request.Builder builder) {
        //添加认证信息
        builder.addHeader("Authorization", "Basic " + credentials);
    }
}
