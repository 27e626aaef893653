/*
 * Turns the outcome of a Retrofit call whose body is a raw string into one of two callbacks. A
 * transport failure becomes onError through HandleErrorHelper. A delivered response is checked by
 * AppRetrofit.parseApiError and goes to onSuccess only when no ApiError comes back.
 */
package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.ApiError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Retrofit callback wrapper.
 * Turns the response body or the failure into either a success or an {@link ApiError}.
 */
public abstract class ResultCallback implements Callback<String> {

    @Override
    public void onFailure(Call<String> call, Throwable throwable) {
        // The stack trace is printed before conversion, so the original throwable still shows in
        // the log even though subclasses only see the ApiError.
        throwable.printStackTrace();
        onError(HandleErrorHelper.toApiError(throwable));
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Retrofit returns a null body() for non-success HTTP codes, so that null reaches
        // parseApiError and, if no error is returned, onSuccess.
        ApiError error = AppRetrofit.parseApiError(response.body(), isErrorCheckEnabled());
        if (error == null) {
            onSuccess(response.body());
        } else {
            onError(error);
        }
    }

    /**
     * Whether parseApiError also shows the error (a toast); callers that show errors themselves
     * return false. Errors reach onError either way.
     */
    public boolean isErrorCheckEnabled() {
        return true;
    }

    /**
     * When the request gets a data exception, which can be used to receive the exception information.
     */
    public abstract void onError(ApiError error);

    /**
     * When the request is successful, receives the response body.
     */
    public abstract void onSuccess(String response);
}
