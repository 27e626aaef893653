/*
 * Rebuilds every outgoing request with a fixed set of client headers: content type, country,
 * language, platform, client id, version code and user agent. It then passes the request down the
 * chain. Subclasses add their own headers through addExtraHeaders.
 */
package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 设置请求头
 */
public class HeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();

        // Request customization: add request headers
        Request request;
        Request.Builder requestBuilder = original.newBuilder();
        requestBuilder
                .addHeader("Content-Type", "application/json")
                .addHeader("Country", GeneralUtil.getCountry(NutTrackerApplication.getInstance()))
                .addHeader("Accept-Language", GeneralUtil.getLanguage(NutTrackerApplication.getInstance()));
        // If any of these four calls throws IllegalArgumentException, the headers after it in this
        // block are skipped and the stack trace is printed, but the request is still sent.
        try {
            requestBuilder.addHeader("Platform", GeneralUtil.getPlatform());
            requestBuilder.addHeader("App-Client", TargetUtils.getAppClient());
            requestBuilder.addHeader("Version-Code", String.valueOf(GeneralUtil.getVersionCode()));
            requestBuilder.addHeader("User-Agent", GeneralUtil.getUserAgent());
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        // Runs after the common headers and before build(), so a subclass gets a builder that
        // already holds them.
        addExtraHeaders(requestBuilder);
        request = requestBuilder.build();
        return chain.proceed(request);
    }

    /**
     * extra headers
     */
    public void addExtraHeaders(Request.Builder builder){
        //nothing to do
    }
}
