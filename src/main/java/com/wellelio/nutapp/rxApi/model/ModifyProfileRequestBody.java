/*
 * The push channel of this phone ("3" FCM, "4" Umeng, "5" Xiaomi, "6" Huawei, "7" OPPO,
 * "8" vivo) and its token, so the server can reach the user.
 */
package com.wellelio.nutapp.rxApi.model;

public class ModifyProfileRequestBody {
    public String pushType;
    public String pushToken;

    public static ModifyProfileRequestBody createRequestBody(String pushType, String pushToken) {
        ModifyProfileRequestBody body = new ModifyProfileRequestBody();
        body.pushType = pushType;
        body.pushToken = pushToken;
        return body;
    }
}
