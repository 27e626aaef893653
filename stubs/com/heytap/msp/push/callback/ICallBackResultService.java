/*
 * Stand-in for com.heytap.msp.push.callback.ICallBackResultService (OPPO's push SDK is not served
 * by any registry): results of the push manager's calls; code 0 is success.
 */
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String registerId);

    void onUnRegister(int code);

    void onSetPushTime(int code, String result);

    void onError(int code, String message);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);
}
